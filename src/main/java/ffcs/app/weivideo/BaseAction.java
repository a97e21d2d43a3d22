/*
 * Abstract base whose default doAction does nothing and returns 0.
 */
package ffcs.app.weivideo;

public abstract class BaseAction {
	protected int doAction() {
		return 0;
	}

}
