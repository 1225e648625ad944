package com.welnetra.mobile.util;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class NetUtils {
	//<net>Events</net>
	public static String Error="NetUtils_Error";
	public static String Loaded="NetUtils_Loaded";
	
	public static String NSURL_BUNDLE="bundle://";
	public static String NSURL_DOCUMENTS="documents://";
	public static String NSURL_FILE="file://";

	/**
	 * Empty until set; prefixed to whatever follows the matching scheme.
	 */
	public static String PLATFORM_BUNDLE="";
	public static String PLATFORM_DOCUMENTS="";

	public static String urlAfterSmartDecoding(String url){
		return urlAfterSmartDecoding(url,false);
	}
	public static String urlAfterSmartDecoding(String url,boolean randomize){
		return urlAfterSmartDecoding(url,randomize,StringUtils.randomTimestampAccuracy);
	}
	public static String urlAfterSmartDecoding(String url,boolean randomize,long timestampDivisor){
		String resultUrl=url;
		if(StringUtils.isHttpOrHttps(url)){
			resultUrl=(randomize?StringUtils.addRandomToUrlString(url,timestampDivisor):resultUrl);
		}
		else if(url.indexOf(NSURL_BUNDLE)==0){
			resultUrl=NSURL_FILE+PLATFORM_BUNDLE+url.substring(NSURL_BUNDLE.length());
		}
		else if(url.indexOf(NSURL_DOCUMENTS)==0){
			resultUrl=NSURL_FILE+PLATFORM_DOCUMENTS+url.substring(NSURL_DOCUMENTS.length());
		}
		else if(url.indexOf(NSURL_FILE)==0){
		}
		return resultUrl;
	}

	public static String filePathForBundleFile(String url){
		String path=url;
		if(url.indexOf(NSURL_BUNDLE)==0){
			path=PLATFORM_BUNDLE+url.substring(NSURL_BUNDLE.length());
		}
		else if(url.indexOf(NSURL_DOCUMENTS)==0){
			path=PLATFORM_DOCUMENTS+url.substring(NSURL_DOCUMENTS.length());
		}
		return path;
	}
	
	//<net>background</net>
	
	public static void slurpURLInBackground(String urlString,long timeout,IEventListener listener){
		// Uses the two-argument runTaskInBackground, with no thread group.
		TaskUtils.runTaskInBackground(new SlurpTask(urlString,timeout,listener));
	}
	private static class SlurpTask implements TaskUtils.ITask{
		String url;
		long timeout;
		IEventListener listener;
		SlurpTask(String urlString,long timeout,IEventListener listener){
			this.url=urlString;
			this.timeout=timeout;
			this.listener=listener;
		}
		/**
		 * If slurpURL throws, the listener is sent Error.
		 */
		public void run(){
			// A failure becomes a null result, which SlurpedTask turns into Error; with a null
			// listener the result is dropped.
			try {
				String result=slurpURL(url,timeout);
				if(listener!=null){
					TaskUtils.runTaskInMainThread(new SlurpedTask(result,listener));
				}
			}
			catch (Exception ex) {
				if(listener!=null){
					TaskUtils.runTaskInMainThread(new SlurpedTask(null,listener));
				}
			}
		}
	}
	private static class SlurpedTask implements TaskUtils.ITask{
		String result;
		IEventListener listener;
		SlurpedTask(String result,IEventListener listener){
			this.result=result;
			this.listener=listener;
		}
		public void run(){
			// An empty body is also reported as Error.
			if(result!=null&&result.length()>0){
				listener.handleEvent(new Event(Loaded,result));
			}
			else {
				listener.handleEvent(new Event(Error));
			}
		}
	}

	//<net>regular</net>

	public static String slurpURL(String urlString,long timeout)
	throws IOException{
		return slurpHeaderValue(urlString,timeout,null,null);
	}

	/**
	 * Watchdog that disconnects the connection when its timer fires.
	 */
	static class MyTimerTask extends TimerTask
	{
		MyTimerTask(HttpURLConnection httpURLConnection)
		{
			this.connection=httpURLConnection;
		}
		private HttpURLConnection connection;
		public void run()
		{
			// Locks the same monitor as cancel, so once cancel has cleared the connection, run
			// cannot disconnect it.
			synchronized(this)
			{
				try
				{
					if (connection!=null) // not yet cancelled
					{
						connection.disconnect();
						LogUtils.log("NetUtils just timed out.");
					}
				}
				catch(Exception ex)
				{ }
			}
		}
		public boolean cancel()
		{
			synchronized(this)
			{
				connection=null;
			}
			return super.cancel();
		}
	}
	
	public static String slurpHeaderValue(String urlString,long timeout,String headerKey,String headerValue)
	throws IOException{
		String pageSource=null;
		URL obj =null;
		InputStream inputStream=null;
		HttpURLConnection con=null;
		MyTimerTask task=null;
		Timer timer=null;
	    try{
			obj=new URL(urlString);
			con=(HttpURLConnection) obj.openConnection();
			
			// timeout is in seconds; the watchdog fires after timeout*1000 ms, and with 0 or less
			// none is scheduled.
			if (timeout > 0) {
				task = new MyTimerTask(con);
				timer = new Timer();
				timer.schedule(task, timeout * 1000);
			}

			int amount=(int) timeout*1000;
			// The same milliseconds serve as connect and read timeouts; in HttpURLConnection zero
			// means no limit.
			con.setConnectTimeout(amount);
			con.setReadTimeout(amount);
			con.setUseCaches(false);
			// The header is set only when both key and value are non-null.
			if (headerKey!=null&&headerValue!=null) {
				con.setRequestProperty(headerKey, headerValue);
			}
			
			int responseCode=con.getResponseCode();
			// On a non-2xx code the error stream is kept so finally closes it, and the caller gets
			// an IOException.
			if(responseCode<200||responseCode>299){
				inputStream=con.getErrorStream();
				throw new IOException();
			}
			inputStream=con.getInputStream();
			pageSource=FileUtils.slurp(inputStream,timeout);
	    }
	    finally{
			// The watchdog is stopped first, so it cannot disconnect after the body has been read.
			try{
				if(task!=null)task.cancel();
				if(timer!=null)timer.cancel();
			}
			catch(Exception ex){
			}
			try{
				if(inputStream!=null)inputStream.close();
			}
			catch(Exception ex){
			}
			try{
				if(con!=null)con.disconnect();
			}
			catch(Exception ex){
			}
	    }
	    return pageSource;
	}
	
	public static String slurpUserAgent(String urlString,long timeout,String userAgent)
	throws IOException{
		return slurpHeaderValue(urlString,timeout,"User-Agent",userAgent);
	}
	
	public static String slurpBasicAuth(String urlString,long timeout,String username,String password)
	throws IOException{
		String headerVal="Basic ";
		String auth=username+":"+password;
		// Base64 of "username:password"; NO_WRAP keeps line breaks out of the header value.
		// getBytes uses the platform default charset.
		String b64=android.util.Base64.encodeToString(auth.getBytes(),android.util.Base64.NO_WRAP);
		headerVal+=b64;
		return slurpHeaderValue(urlString,timeout,"Authorization",headerVal);
	}

	public static String slurpBearerAuth(String urlString,long timeout,String bearerToken)
	throws IOException{
		String headerVal="BEARER "+bearerToken;
		return slurpHeaderValue(urlString,timeout,"Authorization",headerVal);
	}
}
