package com.brilalor.cloveservnew.billing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Custom view to show image from network.
 */
public class UrlThumbImageView extends ImageView
{
	private static final int COMPLETE = 0;
	private static final int FAILED = 1;
	
	protected Context m_context;
	protected Drawable m_drawable;
	protected int m_iNoImageResource = 0; // No image's image resource
	protected int m_iLoadCount = 0; // Number of the latest load; only its result is shown
	
	public UrlThumbImageView(Context context)
	{
		super(context);
	}
	
	public UrlThumbImageView(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
	}
	
	/**
	 * This handler is bound to the looper of the thread that builds the view, so the image setters
	 * run there and not on the loader thread.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// A load that a newer one has replaced shows nothing.
			if( msg.arg1 != m_iLoadCount )
				return true;
			switch( msg.what )
			{
			case COMPLETE:
				m_drawable = ( Drawable )msg.obj;
				// If nothing could be decoded, this is handled like a failure: the fallback image
				// is shown if one was set.
				if( m_drawable == null )
				{
					// A resource id of 0 means no fallback was set, so the current image is left
					// as it is.
					if( m_iNoImageResource > 0 )
						setImageResource(m_iNoImageResource);
					break;
				}
				setImageDrawable(m_drawable);
				break;
			default:
				if( m_iNoImageResource > 0 )
					setImageResource(m_iNoImageResource);
				break;
			}
			return true;
		}
	});
	
	public void setUrlImageDrawable(final String imageUrl)
	{
		Log.e("imageurl", imageUrl);
		// Each call starts its own loader thread. The result is posted to the handler with the
		// number of its load.
		final int iLoad = ++m_iLoadCount;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Log.e("imageurl1", imageUrl);
					imageLoadedHandler.obtainMessage(COMPLETE, iLoad, 0, getDrawableFromUrl(imageUrl)).sendToTarget();
				}
				catch( Exception e )
				{
					Log.e("error", e.toString());
					
					imageLoadedHandler.obtainMessage(FAILED, iLoad, 0).sendToTarget();
				}
			}
		}.start();
	}
	
	public void setNoImageResource(int iResourceId)
	{
		m_iNoImageResource = iResourceId;
	}
	
	/**
	 * Load the image from network
	 */
	private static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException
	{
		InputStream stream = (InputStream) new URL(url).getContent();
		try
		{
			return Drawable.createFromStream(stream, "name");
		}
		finally
		{
			stream.close();
		}
	}
}
