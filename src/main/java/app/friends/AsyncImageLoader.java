package app.friends;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images on a thread pool and caches them by url. A result is applied only to a view whose
 * latest requested url still matches.
 */
public class AsyncImageLoader {

    // max 80 images.
    public static int maxCacheSize = 80;

    //Soft references don't prevent their referents from being made finalizable, finalized, and then reclaimed.
    //So the data will be destroyed if the memory is low
    private final Map memoryCache = new HashMap();
    //To prevent the destroy of hard references, we have to maintain a link
    private final LinkedList recentDrawables = new LinkedList();
    //url requested for each ImageView
    private final Map imageViewTags = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Read once, when the executor below is built, so changing it later does not resize the pool.
     */
    public int threadCount = 3;
    // the max threads executing at the same time.
    private ExecutorService executor = Executors.newFixedThreadPool(threadCount);

    /**
     * for a download request
     *
     * @param url
     * @return the image
     */
    private Drawable downloadDrawable(String url) {
        //open the image stream
        try (InputStream is = openStream(url)) {
            //download the image
            Drawable drawable = Drawable.createFromStream(is, url);
            // save the image in a cache
            cacheDrawable(url, drawable);

            return drawable;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null result makes the handler show the default drawable.
        return null;
    }

    /**
     * @param url
     * @return the cached image
     */
    private synchronized Drawable getCachedDrawable(String url) {
        // An entry the collector has cleared yields null here, so display starts a new download.
        if (memoryCache.containsKey(url)) {
            SoftReference softReference = (SoftReference) memoryCache.get(url);
            return (Drawable) softReference.get();
        } else {
            return null;
        }
    }

    private InputStream openStream(String url)
            throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
                .openConnection();
        connection.setUseCaches(true);
        connection.connect();
        InputStream is = null;
        int rspCode = connection.getResponseCode();
        // Only one redirect hop is followed; the second response is read without checking its
        // code.
        if (rspCode == HttpURLConnection.HTTP_OK) // 200
        {
            is = connection.getInputStream();
        } else if (rspCode == HttpURLConnection.HTTP_MOVED_TEMP // 302
                || rspCode == HttpURLConnection.HTTP_MOVED_PERM // 301
                || rspCode == HttpURLConnection.HTTP_SEE_OTHER) // 303
        {
            String redirectUrl = connection.getHeaderField("Location");
            URL newUrl = new URL(redirectUrl);
            connection.disconnect();
            connection = (HttpURLConnection) newUrl.openConnection();
            is = connection.getInputStream();
        }
        else {
        	is = connection.getInputStream();
        }

        return is;
    }

    private synchronized void cacheDrawable(String url, Drawable drawable) {
        // check the maximum cached size.
        if (recentDrawables.size() > maxCacheSize) {
            // Once more than maxCacheSize entries are held (81 with the default 80), the oldest 40
            // hard references are dropped. Their soft entries stay in memoryCache until the
            // collector clears them.
            recentDrawables.subList(0, maxCacheSize / 2).clear();
        }
        recentDrawables.addLast(drawable);
        memoryCache.put(url, new SoftReference(drawable));
    }

    private void startLoading(final String url, final ImageView imageView, final Drawable defaultDrawable) {
        // Created on the calling thread, so display must run on a thread with a Looper, normally
        // the UI thread. handleMessage then runs there.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message) {
                String tag = (String) imageViewTags.get(imageView);
                
                // A recycled view that was asked for another url meanwhile ignores this result.
                if (tag!=null && tag.equals(url) && imageView.isShown()) {
                    if (message.obj != null) {
                        imageView.setImageDrawable((Drawable) message.obj);
                    } else {
                        //no image anyway.
                        imageView.setImageDrawable(defaultDrawable);
                    }

                }
            }
        };

        executor.submit(new Runnable() {
            public void run() {
                Drawable drawable = downloadDrawable(url);
                // if the view is not visible anymore, do nothing
                if (imageView.isShown()) {
                    Message message = Message.obtain();
                    message.obj = drawable;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * the main function
     * display a image
     *
     * @param url the url of the image
     * @param imageView the imageView in which the image should appear
     * @param defaultDrawable the default drawable to display if the used image wasnt found
     */
    public void display(String url, ImageView imageView, Drawable defaultDrawable) {
        // set it in a tag to enable to identify the images we open and map them to the imageView's
        imageViewTags.put(imageView, url);

        // The url is recorded before the lookup, so a pending load for an older url is ignored
        // when it arrives.
        Drawable drawable = getCachedDrawable(url);

        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            // The default is shown first so a recycled view does not keep its previous image while
            // loading.
            imageView.setImageDrawable(defaultDrawable);
            startLoading(url, imageView, defaultDrawable);
        }
    }
}
