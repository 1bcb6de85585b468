package net.selsavik.android.lib.datadownloading;

/**
 * Creates the {@link DataFetcher} an application works with.
 */
public interface DataFetcherFactory {

	public DataFetcher createFetcher();

}
