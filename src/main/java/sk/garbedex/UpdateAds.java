/*
 * Fetches the banner list from a web API in the background, removes stored banner images the
 * server no longer lists, picks one at random and saves its image to app-private storage if it is
 * not there yet. doInBackground returns that file name or null, and also sets the delay and url
 * fields that onPostExecute uses on the UI thread. It then shows the image in the given ImageView,
 * opens the link on tap and hides the view once the delay has passed.
 */
package sk.garbedex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAds extends AsyncTask<Void,Void,String> 
{private Context ctx;
			private ImageView advert;
			/**
			 * Seconds the banner stays visible; stays 5 if no banner is chosen.
			 */
			private int delay=5;
			/**
			 * Link opened when the banner is tapped, set together with delay in doInBackground.
			 */
			private String url;
	
	public UpdateAds(Context ctx,ImageView ad)
		{this.ctx=ctx;
				advert=ad;}
		
	/**
	 * Returns null when offline, when the reply has no "banners" key, when the list is empty or
	 * after a caught error, so no banner is shown.
	 */
	@Override
	protected String doInBackground(Void... params)
		{if(C.isNetworkAvailable(ctx))
			{try
				{URL url1=new URL("http://api.massfinder.example/YOUR_API_KEY/banner");
						Log.d("NOTICE","Updating Banner data: " + url1.toString());
										BufferedReader in=new BufferedReader(new InputStreamReader(url1.openStream()));
										StringBuilder line=new StringBuilder();
										String temp=null;
										try{
										while((temp=in.readLine())!=null)
											line.append(temp);
										}
										finally
											{in.close();}
										JSONObject result=new JSONObject(line.toString());

										if(result.has("banners"))
											{JSONArray ads=result.getJSONArray("banners");
														String[] files=ctx.fileList();
														String[] names=new String[ads.length()];
														for(int i=0;i<ads.length();i++)
															{names[i]=ads.getJSONObject(i).getString("image");
															// The local name is "banner_" plus the last path
															// segment of the image address, so an image ending
															// in "/top.png" is stored as "banner_top.png".
															names[i]="banner_"+names[i].substring(names[i].lastIndexOf('/')+1,names[i].length());
															}

														// zmaže uložené bannery, ktoré už server neposiela
														for(String file:files)
															{if(file.startsWith("banner_"))
																{boolean found=false;
																		// A stored file is kept if its name ends with any
																		// current banner name.
																		for(String check:names)
																			if(file.endsWith(check))
																				found=true;

																		// This pruning runs before the empty check below, so
																		// an empty banner list removes every stored banner.
																		if(!found)
																			ctx.deleteFile(file);
																}
														}

														if(ads.length()==0)
															return null;

														// Math.random() is below 1, so the product is below
														// ads.length() and the index stays in range.
														int selected=(int)(Math.random()*ads.length())%ads.length();
														delay=ads.getJSONObject(selected).getInt("timeout");
														url=ads.getJSONObject(selected).getString("url");
														// A cached image is not downloaded again; since the
														// name comes from the image address, a changed
														// address gets a new file.
														if(!C.fileExistance(ctx,names[selected]))
															{URL url=new URL(ads.getJSONObject(selected).getString("image"));

																URLConnection connection=url.openConnection();
																connection.connect();
																// only logged after the download
																int fileLength=connection.getContentLength();

																// download the file
																InputStream input=new BufferedInputStream(url.openStream());
																OutputStream output=ctx.openFileOutput(names[selected],Context.MODE_PRIVATE);

																try{
																byte data[]=new byte[1024];
																long total=0;
																int count;
																// Copies in 1 KB chunks, counting bytes for the log
																// line.
																while((count=input.read(data))!=-1)
																	{total+=count;
																	output.write(data,0,count);
																	}
																	Log.d("NOTICE","downloaded: "+total+" filelength: "+fileLength);
																output.flush();
																}
																catch(IOException e)
																	{// a part of the image would pass the existence check above for good
																	ctx.deleteFile(names[selected]);
																	throw e;}
																finally
																	{output.close();
																	input.close();}








															}

															Log.d("NOTICE","Banner update ended");
														// Only the file name is passed on; onPostExecute
														// loads the bitmap from storage.
														return names[selected];
												}


									}
									catch(MalformedURLException e)
									{e.printStackTrace();}
									catch(IOException e)
									{Crashlytics.logException(e);
										e.printStackTrace();}
								catch(JSONException e)
								{e.printStackTrace();
									Crashlytics.logException(e);}
		}
			
		return null;}

		@Override
		protected void onPostExecute(String result)
			{if(result!=null)
				{advert.setVisibility(View.VISIBLE);
					// onPostExecute runs on the UI thread, so the banner can be shown and wired
					// directly.
					advert.setImageBitmap(C.getBitmap(ctx,result));
					advert.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
								{Log.d("NOTICE","Opening: "+url);
									Intent intnt = new Intent(Intent.ACTION_VIEW);
  									intnt.setData(Uri.parse(url));
									// Opening the link can fail when no app handles it; the error
									// is only printed.
									try
										{ctx.startActivity(intnt);}
									catch(Exception e)
										{e.printStackTrace();}
								}
						});
					// delay is in seconds, so the default 5 hides the banner after 5000 ms.
					advert.postDelayed(new Runnable()
						{
							@Override
							public void run()
								{advert.setVisibility(View.GONE);}
						},delay*1000);}
						}
}
