/*
 * Accepts regular files whose lower-cased name ends with one of PhotoFolderExplorer.EXTENSIONS.
 */
package ffcs.app.weivideo;

import java.io.File;
import java.io.FileFilter;

/**
 * 图片文件过滤器：文件名以 PhotoFolderExplorer.EXTENSIONS 之一结尾（不分大小写）
 */
public class ImageFileFilter implements FileFilter {

	public boolean accept(File file) {
		// Directories and paths that do not exist are rejected here.
		if (!file.isFile()) {
			return false;
		}
		String name = file.getName().toLowerCase();
		for (String extension : PhotoFolderExplorer.EXTENSIONS) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
