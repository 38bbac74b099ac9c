/*
 * Runs one HTTP GET or POST on an AsyncTask and lets the caller poll for the result. issueGet and
 * issuePost build the request and call execute(). doInBackground then sends it on a worker thread
 * and fills the status code, the header string and the body. onPostExecute, on the UI thread,
 * clears m_busy, and only after that should callers read getStatusCode, getHeaders and getBody.
 * During a POST upload the body is written through CountingOutputStream, which raises m_bytesSent
 * so getBytesSent can drive a progress display. Each instance carries one request, since AsyncTask
 * allows execute() only once.
 */
package com.lanvavio.engine;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * The Void type parameters mean no input, no progress updates and no result value; all output is
 * kept in the fields below.
 */
public class drNetworkHTTP extends AsyncTask<Void, Void, Void>
{
	/**
	 * Member variables
	 */
	private 		boolean 		m_busy;
	/**
	 * -1 until a response arrives, and set back to -1 if reading the response fails.
	 */
	private 		int 			m_statusCode;
	/**
	 * Null until a response arrives; after that it holds each header as "Name: value" followed by
	 * CRLF.
	 */
	private 		String			m_headers;
	private	 		byte[]			m_body;
	private 		HttpUriRequest	m_request;
	/**
	 * volatile because the upload thread increments it while another thread reads it through
	 * getBytesSent.
	 */
	private	volatile	int				m_bytesSent;
	
	/**
	 * Make the class very noisy
	 */
	private static final boolean s_verbose = true;
	
	
	/**
	 * Constructor (GET)
	 * @param _url: URI
	 * @return 
	 */	
	public drNetworkHTTP(String _url)
	{
		// Starts as busy, so a caller polling right after construction never sees a finished state
		// before the task has run.
		m_busy		= true;
		m_statusCode= -1;
		m_headers	= null;
		m_body		= null;
		m_request	= null;
		m_bytesSent	= 0;
		// The URL goes to HttpGet as given; an invalid one throws here, and issueGet catches that.
		m_request = new HttpGet(_url);
	}
	
	
	/**
	 * Constructor (POST)
	 * @param _url: URI
	 * @param _extraHeaders: Headers in format k: v\nk: v
	 * @param _postData: Packed data to send
	 * @return 
	 */	
	public drNetworkHTTP(String _url, String _extraHeaders, byte[] _postData)
	{
		m_busy		= true;
		m_statusCode= -1;
		m_headers	= null;
		m_body		= null;
		m_request	= null;
		m_bytesSent	= 0;

		//Create the post request, and set the data
		HttpPost postRequest = new HttpPost(_url);
		// Extra headers are set before the body. Parsing stops at the first line without a colon,
		// and headers already set are kept.
		parseHeaders(postRequest, _extraHeaders);
		// With null _postData the POST is sent without a body, and m_bytesSent stays 0.
		if (_postData != null)
		{
			//Wrap the ByteArrayEntity with CountingOutputStream, which will count how much has
			//been sent across the network
			ByteArrayEntity entity = new ByteArrayEntity(_postData){
				@Override
				public void writeTo(OutputStream outstream) throws IOException
				{
					// Every byte the client writes for this body passes through the counter, so
					// m_bytesSent climbs from 0 to _postData.length during the upload.
					super.writeTo(new CountingOutputStream(outstream, drNetworkHTTP.this));
				}
			}; 
			postRequest.setEntity(entity);
		}
		
		//Set the request
		m_request = postRequest;
	}

	/**
	 * Do AsyncTask stuff in here
	 * @param
	 * @return
	 */	
	public static drNetworkHTTP issueGet(String _url)
	{
		//create the network request
		drNetworkHTTP ret;
		// Unlike issuePost, a failure in construction or execute() is caught here and reported as
		// a null return, so callers must check for null.
		try
		{
			ret = new drNetworkHTTP(_url);
			ret.execute();
		}
		catch (Exception e)
		{
			elLog("[drNetworkHTTP:issueGet] Failed to create network instance");
			ret = null;
		}

		return ret;
	}


	/**
	 * Do AsyncTask stuff here
	 * @param
	 * @return
	 */	
	public static drNetworkHTTP issuePost(String _url, String _extraHeaders, byte[] _postData)
	{
		//Create the network request and execute
		drNetworkHTTP ret = new drNetworkHTTP(_url, _extraHeaders, _postData);
		// No exception handling here: a bad URL or a failure in execute() reaches the caller.
		ret.execute();

		return ret;
	}	
	
	/**
	 * Are we busy	
	 * @param
	 * @return m_busy
	 */	
	public boolean isBusy()
	{
		// Goes false on the UI thread after doInBackground returns, whether the request succeeded
		// or failed.
		return m_busy;
	}
	
	/**
	 * Purpose: Get the status code	
	 * @param
	 * @return m_statusCode
	 */	
	public int getStatusCode()
	{
		return m_statusCode;
	}
	
	/**
	 * Purpose:	Get the headers. Separated by "\r\n"
	 * @param
	 * @return 	The headers if we got a response, otherwise null
	 */	
	public String getHeaders()
	{
		return m_headers;
	}
	

	/**
	 * Purpose:	Get the body
	 * @param
	 * @return 	The body if we got a response, otherwise null
	 */	
	public byte[] getBody()
	{
		return m_body;
	}
	

	/**
	 * Purpose:	Get the bytes sent (use for progress indicators on POST requests)
	 * @param
	 * @return 	The number of bytes sent over the network
	 */	
	public int getBytesSent()
	{
		return m_bytesSent;
	}
	
	
	/**
	 * Purpose: In background, do heavy stuff
	 * @return
	 */	
	@Override
	protected Void doInBackground(Void... params)
	{
		//Create an HTTP client
		AndroidHttpClient client = AndroidHttpClient.newInstance("OctaneHTTP/5.1");
		// A new client is made for each request and closed in finally, so it is released even
		// after an IOException.
		try
		{
			//Issue the request
			HttpResponse ret = client.execute(m_request);
			m_statusCode	= ret.getStatusLine().getStatusCode();
			m_headers	= "";
			// Headers are joined in response order, and a repeated name appears once per
			// occurrence. Example: headers A=1 and B=2 give "A: 1\r\nB: 2\r\n".
			for (Header h : ret.getAllHeaders())
				m_headers += h.getName() + ": " + h.getValue() + "\r\n";

			//Get the response as a stream and write the bytes
			//to m_body buffer; a response without an entity (e.g. 204) has an empty body
			HttpEntity entity = ret.getEntity();
			InputStream is = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads 1 KB at a time into a growing buffer until read() returns -1; a read of zero
			// bytes simply loops again.
			byte[] b = new byte[1024];
			while (true)
			{
				int read = is.read(b);
				if (read > 0)
					buffer.write(b, 0, read);

				if (read == -1)
					break;
			}
			// The body is set only after the whole stream has been read, so after an IOException
			// it stays null.
			m_body = buffer.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A response cut off while reading counts as no response
			m_statusCode = -1;
			m_headers = null;
		}
		finally
		{
			client.close();
		}
		return null;
	}

	
	/**
	 * Purpose: Post heavy stuff	
	 * @param 	Result
	 * @return
	 */	
	@Override
	protected void onPostExecute(Void result)
	{
		//Update state so in the next onUpdate, we know that we've finished
		m_busy = false;
	}
	

	/**
	 * Purpose:	Updates the number of bytes sent
	 * @param 	Number of bytes sent since last call
	 * @return
	 */	
	public void incBytesSent(int _len)
	{
		// Called by CountingOutputStream on the upload thread after each piece is written.
		m_bytesSent += _len;
	}	
	

	/**
	 * Purpose: Parse a header string into key/values
	 * @param 	_msg: Message to push headers into
	 * @param 	_headers: String in format k: v\nk: v
	 * @return	True if successful
	 */	
	private static boolean parseHeaders(HttpMessage _msg, String _headers)
	{
		//Parsing strategy
		// 1. Find next colon (invalid if this can't be found)
		// 2. Find next EOL, extract key/value and remove this line from '_headers'
		// 3. While _headers contains strings, repeat 1-2
		boolean ret	= false;
		// Each pass takes one "key: value" line off the front of left.
		String left		= _headers;
		
		while (left.length() > 0)
		{
			int colonPos = left.indexOf(':');
			if (colonPos == -1)
			{
				elLog("parseHeaders: Invalid headers, couldn't find ':'");
				return ret;
			}
			
			// The line end is searched only after the colon, so a later colon stays inside the
			// value. Without a newline, the rest of the string is the value. Example: "A: x:y\nB:
			// 2" sets A to "x:y", then B to "2".
			int eolPos = left.indexOf('\n', colonPos + 1);
			if (eolPos == -1)
				eolPos = left.length();
			
			String key	= left.substring(0, colonPos).trim();
			String val	= left.substring(colonPos + 1, eolPos).trim();
			// setHeader replaces an earlier header of the same name, so a repeated key keeps its
			// last value.
			_msg.setHeader(key, val);
			
			//we have successfully parsed a header
			left = left.substring(eolPos).trim();
		}
		
		// Reached only when all of the text was used up; the POST constructor ignores this result.
		ret	= true;
		return ret;
	}
	

	/**
	 * Purpose: Write a CountingOutputStream class which can count the number of 
	 * bytes transferred for POST requests
	 */
	private class CountingOutputStream extends FilterOutputStream
	{
		private drNetworkHTTP m_parent;
		
		CountingOutputStream(OutputStream _out, drNetworkHTTP _parent)
		{
			super(_out);
			m_parent = _parent;
		}
		
		//Single character
		public void write(int b) throws IOException
		{
			// The byte is counted only after its write succeeds.
			out.write(b);
			m_parent.incBytesSent(1);
		}
		
		//All data
		public void write(byte[] b) throws IOException
		{
			// Passes to the slicing write so that whole arrays are counted in the same place.
			write(b, 0, b.length);
		}
		
		//Slicing
		public void write(byte[] b, int off, int len) throws IOException
		{
			// Large writes are split into pieces of at most 16384 bytes, and each piece is counted
			// after it is written, so progress moves in steps. Example: len 40000 sends 16384,
			// 16384 and then 7232.
			int sofar = 0;
            int left = len;
            while (left > 0)
            {
                //send packets of up to 16k (if more available)
                int numToSend = (16*1024)>left ? left : 16*1024;
                out.write(b, off + sofar, numToSend);
                m_parent.incBytesSent(numToSend);
                sofar 	+= numToSend;
                left	-= numToSend;
            }
		}
	}
	

	/**
	 * Purpose:	elLog
	 * @param
	 */
	private static void elLog( String _text)
	{
		Log.d("elLog", _text);
	}
	
	/**
	 * Purpose: elLog	
	 * @param
	 */
	private static void elLogError( String _text)
	{
		Log.e("elLog", _text);
	}
}
