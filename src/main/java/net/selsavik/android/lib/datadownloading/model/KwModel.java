package net.selsavik.android.lib.datadownloading.model;

/**
 * Base of parsed models that can tell whether their content is usable.
 */
public abstract class KwModel {

	/**
	 * @return true when this model holds what its users need
	 */
	public abstract boolean isUsable();

	/**
	 * @return the model when it is usable, else null
	 */
	public static Object sanitize(Object model) {
		if (model instanceof KwModel && !((KwModel) model).isUsable()) {
			return null;
		}
		return model;
	}
}
