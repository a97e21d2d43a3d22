/*
 * Pairs an image file path with an integer effect code, defaulting to null and 0.
 */
package ffcs.app.weivideo;

public class ImageOrder {
    public String mImageFile = null;
    public int mImageEffect = 0;
}
