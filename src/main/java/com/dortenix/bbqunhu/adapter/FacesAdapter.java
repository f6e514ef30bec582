/*
 * Fills a grid with face images, each decoded from the app's assets by its file name under the
 * dfaces folder.
 */
package com.dortenix.bbqunhu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dortenix.bbqunhu.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FacesAdapter extends BaseAdapter
{
	public static final String TAG = FacesAdapter.class.getName();
	private String[] faces;
	private LayoutInflater inflater;
	/**
	 * Used on every bind to open the asset for that cell's face file.
	 */
	private AssetManager asset;

	private ViewHolder viewHolder;

	final class ViewHolder
	{
		private ImageView faceImg;
	}

	public FacesAdapter(Context context, GridView gridView, String[] faces)
	{
		this.inflater = LayoutInflater.from(context);
		this.faces = faces;
		this.asset = context.getAssets();
	}

	@Override
	public int getCount()
	{
		if (faces != null)
			return faces.length;
		return 0;
	}

	@Override
	public String getItem(int position)
	{
		return faces[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates the cell once per new view and reuses the holder from the tag otherwise.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.facesimg, parent, false);
			viewHolder.faceImg = (ImageView) convertView.findViewById(R.id.faceImg);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each bind opens and decodes the asset again, with no caching. If opening fails, the
		// stream stays null, decodeStream returns null and the cell shows no image.
		InputStream is = null;
		try
		{
			is = asset.open("dfaces" + File.separator + this.getItem(position));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		// The stream is closed only after decoding, and a failure to close is only printed.
		try
		{
			if (is != null)
				is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		viewHolder.faceImg.setImageBitmap(bitmap);
		return convertView;
	}
}
