/*
 * Tests ImageCache and KwImageUtils against PNGs served by a local TestServer. It covers download,
 * resizing, disk reuse, removal, the texture-size limit, local files, putting bitmaps on views,
 * and low memory. Images are blank PNGs of chosen sizes made with ImageIO, and a main-looper
 * handler records each message's what value so tests can see how a load ended. TestServer.await
 * idles the main looper while it waits, which delivers those messages.
 */
package net.selsavik.android.lib.datadownloading.imagedownloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.selsavik.android.lib.datadownloading.DataFetcher;
import net.selsavik.android.lib.datadownloading.TestServer;
import net.selsavik.android.lib.datadownloading.TestServer.Events;
import net.selsavik.android.lib.datadownloading.core.KwNetworkApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	private KwNetworkApp app;
	private TestServer server;
	/**
	 * Holds the what value of every message sent to handler, in arrival order.
	 */
	private final List<Integer> messages = new CopyOnWriteArrayList<Integer>();
	private Handler handler;

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes with the JVM's ImageIO, apart from
	 * Android's bitmap code.
	 */
	public static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Before
	public void setUp() throws Exception {
		app = (KwNetworkApp) RuntimeEnvironment.getApplication();
		server = new TestServer();
		server.answer("/a.png", 200, png(200, 100), "Content-Type", "image/png");
		server.answer("/b.png", 200, png(40, 40), "Content-Type", "image/png");
		server.answer("/c.png", 200, png(40, 40), "Content-Type", "image/png");
		server.answer("/huge.png", 200, png(2048, 1536), "Content-Type", "image/png");
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void fetchedImagesAreCachedSizedAndRemovable() throws Exception {
		ImageCache cache = new ImageCache(app);
		String url = server.url("/a.png");
		cache.fetchImage(url, app, handler);
		assertTrue(TestServer.await(() -> cache.containsImage(url)));
		assertEquals(200, cache.getImageFromCache(url).getWidth());
		// The first message reports how the load ended: 1 after this successful load, while the
		// missing file further down yields 0.
		assertEquals(Integer.valueOf(1), messages.get(0));

		// Asking for width 100 makes a separate cache entry, fetched again from the server.
		cache.fetchImage(url, app, handler, 100, null);
		assertTrue(TestServer.await(() -> cache.containsImage(url, 100, null)));
		Bitmap sized = cache.getImageFromCache(url, 100, null);
		assertEquals(100, sized.getWidth());
		// 200×100 scaled to width 100 keeps the 2:1 ratio, giving 100×50.
		assertEquals(50, sized.getHeight());
		assertEquals(2, server.count("/a.png"));

		// The resized image was stored: a new cache gets it from disk.
		ImageCache fresh = new ImageCache(app);
		fresh.fetchImage(url, app, handler, 100, null);
		assertTrue(TestServer.await(() -> fresh.containsImage(url, 100, null)));
		assertEquals(100, fresh.getImageFromCache(url, 100, null).getWidth());
		assertEquals(2, server.count("/a.png"));

		assertTrue(cache.removeImage(url));
		assertFalse(cache.containsImage(url));
		// A second removal finds nothing and returns false.
		assertFalse(cache.removeImage(url));
	}

	@Test
	public void aWidthAndAHeightOfOneUrlAreTwoImages() throws Exception {
		ImageCache cache = new ImageCache(app);
		String url = server.url("/a.png");
		cache.fetchImage(url, app, handler, 100, null);
		// Height-only 100 is keyed apart from width-only 100, even for the same URL.
		cache.fetchImage(url, app, handler, null, 100);
		assertTrue(TestServer.await(() -> cache.containsImage(url, 100, null) && cache.containsImage(url, null, 100)));
		// Each size is fetched, not scaled up from the other's smaller copy.
		assertEquals(2, server.count("/a.png"));
	}

	@Test
	public void aWaitingImageFoundInTheCacheLeavesItsSlotToTheNext() throws Exception {
		// Sets the memory class the ActivityManager reports before the cache is built.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(16);
		ImageCache cache = new ImageCache(app);
		String b = server.url("/b.png");
		String c = server.url("/c.png");
		cache.fetchImage(server.url("/a.png"), app, handler);
		cache.fetchImage(b, app, handler);
		cache.fetchImage(c, app, handler);
		// c's bitmap is put in the cache by hand under the key its plain fetch uses, while its
		// download is still waiting. b must still load.
		cache.addBitmapToCache(ImageCache.createSizedIdentifier(c, null, null), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertTrue(TestServer.await(() -> cache.containsImage(b)));
	}

	@Test
	public void textureLimitShrinksTheLongerSide() throws Exception {
		DataFetcher fetcher = app.getDataFetcher();
		BitmapDownloadParams params = new BitmapDownloadParams(server.url("/huge.png"), app, handler, null, null);
		// The texture limit is a parameter on the download, so this goes through the app's
		// DataFetcher with its own listener.
		params.addParameter(ImageCache.LIMIT_FOR_TEXTURE_SIZE, true);
		Events listener = new Events();
		params.setFinishedListener(listener);
		fetcher.fetchData(params);
		Bitmap bitmap = (Bitmap) listener.awaitEvent(1).getResult();
		// 2048×1536 comes back as 1024×768: both sides are halved, keeping 4:3, and the longer
		// side ends at 1024.
		assertEquals(1024, bitmap.getWidth());
		assertEquals(768, bitmap.getHeight());
	}

	@Test
	public void imagesForTheExternalCacheAndFromDisk() throws Exception {
		ImageCache cache = new ImageCache(app);
		String url = server.url("/a.png");
		cache.fetchImageForExternalCache(url, app, handler);
		assertTrue(TestServer.await(() -> cache.containsImage(url)));

		File file = new File(app.getFilesDir(), "local.png");
		Files.write(file.toPath(), png(30, 20));
		// A local file is loaded by its path, and that path is its cache key.
		cache.fetchImageFromDisk(file.getPath(), app, handler);
		assertTrue(TestServer.await(() -> cache.containsImage(file.getPath())));
		assertEquals(30, cache.getImageFromCache(file.getPath()).getWidth());

		messages.clear();
		cache.fetchImageFromDisk(new File(app.getFilesDir(), "missing.png").getPath(), app, handler);
		assertTrue(TestServer.await(() -> !messages.isEmpty()));
		// A missing file ends with message 0.
		assertEquals(Integer.valueOf(0), messages.get(0));
	}

	@Test
	public void kwImageUtilsPutTheBitmapOnTheViewAndTellTheCaller() throws Exception {
		String url = server.url("/a.png");
		ImageView view = new ImageView(app);
		KwImageUtils.setImage(app, url, view, handler, KwImageUtils.HIDE_NOT_LOADED);
		// HIDE_NOT_LOADED hides the view until its image arrives; then IMAGE_SET is sent and the
		// view is shown.
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(TestServer.await(() -> messages.contains(KwImageUtils.IMAGE_SET)));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(200, view.getDrawable().getIntrinsicWidth());
		// The view's tag is set to the URL it shows.
		assertEquals(url, view.getTag());

		// Asked for d, then for a again before d arrives: the view shows a and keeps it.
		server.answer("/d.png", 200, png(40, 40), "Content-Type", "image/png");
		KwImageUtils.setImage(app, server.url("/d.png"), view, null, KwImageUtils.HIDE_NOT_LOADED);
		// a is already in the app's image cache, so this call puts it on the view at once and the
		// view stays visible. The late d must not replace it, as the tag and width 200 below show.
		KwImageUtils.setImage(app, url, view, null, KwImageUtils.HIDE_NOT_LOADED);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(TestServer.await(() -> app.getImageCache().containsImage(server.url("/d.png"))));
		assertEquals(url, view.getTag());
		assertEquals(200, view.getDrawable().getIntrinsicWidth());

		ImageView withDefault = new ImageView(app);
		// c is not loaded in this test, so the given resource id is shown meanwhile.
		KwImageUtils.setImage(app, server.url("/c.png"), withDefault, null, android.R.drawable.ic_menu_help);
		assertEquals(android.R.drawable.ic_menu_help, shadowOf(withDefault.getDrawable()).getCreatedFromResId());

		final int[] changes = new int[1];
		// A stub adapter whose only job is to count notifyDataSetChanged calls.
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				return null;
			}

			@Override
			public void notifyDataSetChanged() {
				changes[0]++;
			}
		};
		String other = server.url("/b.png");
		// b is not cached yet, so once it loads the adapter is told exactly once.
		KwImageUtils.setImageInList(app, other, new ImageView(app), adapter, handler);
		assertTrue(TestServer.await(() -> changes[0] == 1));

		ImageView row = new ImageView(app);
		// url is cached, so the row gets its tag at once, and this variant leaves the adapter
		// count at 1.
		KwImageUtils.setImageInListWithoutDataSetChanged(app, url, row, adapter, handler);
		assertEquals(url, row.getTag());
		assertEquals(1, changes[0]);
	}

	@Test
	public void lowMemoryDropsTheImagesAndTakesASmallerCache() throws Exception {
		ImageCache before = app.getImageCache();
		String url = server.url("/a.png");
		before.fetchImage(url, app, handler);
		assertTrue(TestServer.await(() -> before.containsImage(url)));

		// Low memory on the app empties the old cache and makes getImageCache return a new one
		// with half the maximum size.
		app.onLowMemory();
		assertFalse(before.containsImage(url));
		ImageCache after = app.getImageCache();
		assertNotSame(before, after);
		assertEquals(before.imageCache.maxSize() / 2, after.imageCache.maxSize());
	}
}
