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
			switch( msg.what )
			{
			case COMPLETE:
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
		// Each call starts its own loader thread. The result goes through m_drawable and is then
		// posted to the handler.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Log.e("imageurl1", imageUrl);
					m_drawable = getDrawableFromUrl(imageUrl);
					imageLoadedHandler.sendEmptyMessage(COMPLETE);
				}
				catch( Exception e )
				{
					Log.e("error", e.toString());
					
					imageLoadedHandler.sendEmptyMessage(FAILED);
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
		return Drawable.createFromStream(
				(InputStream) new URL(url).getContent(), "name");
	}
}
