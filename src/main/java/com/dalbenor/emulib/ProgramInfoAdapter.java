/*
 * Downloads a program's details page, parses it into label/value rows and shows them as a list
 * with screenshots loaded on demand. showProgramInfo runs the download on a background thread
 * behind a cancellable spinner and fills game.items. It then installs a new adapter over that list
 * on the thread that made the call. getView renders each row by its label: screenshot rows fetch
 * their image on another thread and cache it in game.screenshots, run rows show the archive file
 * name, and other rows show plain text. Row 0 holds the title and is never returned as an item.
 */
package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ProgramInfoAdapter extends ArrayAdapter<Pair<String,String>> {

	private ArrayList<Pair<String,String>> items;
	private ArchiveItem game;
	private Context context;
	private int layoutResId;

	public ProgramInfoAdapter(Context context, int layoutResId, ArchiveItem game, ArrayList<Pair<String,String>> items) {
		super(context, layoutResId, items);
		this.items = items;
		this.game = game;
		this.context = context;
		this.layoutResId = layoutResId;
	}

    /**
     * Fetches and decodes the image at src. Any failure yields null, including a stream
     * BitmapFactory cannot decode, because scaling the resulting null bitmap throws into the
     * catch.
     */
    private static BitmapDrawable loadScreenshot(Context context, String src) {
		try {
			URL url = new URL(src);
			InputStream in = url.openConnection().getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Scale the screenshot up 3x to make it more useful
			return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*3, bitmap.getHeight()*3, false));
		} catch (Exception ex) {}
		return null;
	}

	public static void showProgramInfo(final ListActivity activity, final ArchiveItem game) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(true);
		progress.setMessage("Downloading program info...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Bound to the calling thread's looper, so onDownloaded runs there rather than on the
		// download thread.
		final Handler handler = new Handler();
		final Runnable onDownloaded = new Runnable() {
			public void run() {
				activity.setListAdapter(new ProgramInfoAdapter(activity, R.layout.wos_entry, game, game.items));
				progress.dismiss();
			}
		};

		final Thread thread = new Thread() {
			public void run() {
				try {
					URL url = new URL(WorldOfSpectrum.siteUrl + "infoseekid.cgi?id=" + game.link);
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					String inputLine;
					Pattern matchInfo = Pattern.compile("<FONT FACE=.*? COLOR=.*?>(.*?)</FONT><TD WIDTH=.*?><FONT FACE=.*?>(.*?)</FONT>");
					Pattern matchScreenshot = Pattern.compile("<IMG SRC=\"/(pub/sinclair/screens/.*?)\"");
					Pattern matchFTPFile = Pattern.compile("<A HREF=\"((ftp|http)://.*?\\.(tap|tzx|sna|szx|z80|dsk)\\.zip)\".*?>(.*?)</A>");
					Pattern matchRelativeFile = Pattern.compile("<A HREF=\"/(.*?\\.(tap|tzx|sna|szx|z80|dsk)\\.zip)\".*?>(.*?)</A>");
					int screenshots = 0;
					// The list is rebuilt from scratch: index 0 is the title row, screenshots take
					// indices 1 to screenshots, run rows follow directly after them, and info rows
					// are appended at the end.
					game.items.clear();
					game.items.add(new Pair<String,String>("SOFTWARE", game.title));
					while ((inputLine = in.readLine()) != null) {
						Matcher matcher;
						matcher = matchInfo.matcher(inputLine);
						// Tags and the whitespace around them are stripped from the value, so "<B>
						// Yes </B>" becomes "Yes".
						while (matcher.find())
							game.items.add(new Pair<String,String>(matcher.group(1), matcher.group(2).replaceAll("\\s*</?.*?>\\s*","")));
						matcher = matchScreenshot.matcher(inputLine);
						while (matcher.find())
							game.items.add(++screenshots, new Pair<String,String>("SCREENSHOT",
									WorldOfSpectrum.siteUrl + matcher.group(1)));
						// Each run row goes just after the last screenshot, so later links end up
						// above earlier ones. A link ending in .tzx.zip gets the label RUN TZX.
						matcher = matchFTPFile.matcher(inputLine);
						while (matcher.find())
							game.items.add(screenshots+1, new Pair<String,String>(
									"RUN " + matcher.group(3).toUpperCase(), matcher.group(1)));
						// Site-relative links are made absolute with siteUrl, and here the
						// extension is group 2.
						matcher = matchRelativeFile.matcher(inputLine);
						while (matcher.find())
							game.items.add(screenshots+1, new Pair<String,String>(
									"RUN " + matcher.group(2).toUpperCase(),
									WorldOfSpectrum.siteUrl + matcher.group(1)));
					}
					in.close();
				} catch (Exception ex) {}
				// Posted whether parsing finished or failed part-way, so the list always appears
				// with whatever rows were collected.
				handler.post(onDownloaded);
			}
		};

		// Cancelling interrupts the download thread, and onDownloaded is still posted when that
		// thread ends.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				thread.interrupt();
			}
		});
		progress.show();
		thread.start();
	}

	@Override
	public Pair<String,String> getItem(int i)
	{
		// Position 0 is the title row, so it reports no item.
		return i > 0 ? items.get(i) : null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Pair<String,String> pair = items.get(position);
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(context);
			v = vi.inflate(layoutResId, null);
		}
		final ImageView imgIcon = v.findViewById(com.dalbenor.speccy.deluxe.R.id.ImageView01);
		TextView txTitle = v.findViewById(com.dalbenor.speccy.deluxe.R.id.TextView01);
		TextView txInfo = v.findViewById(com.dalbenor.speccy.deluxe.R.id.TextView02);
		// A recycled row is marked with its new position, so that a late screenshot skips it
		imgIcon.setTag(position);

		if (pair.first.equals("SCREENSHOT")) {
			// Screenshots are cached by list position. A missing entry means none has loaded yet
			// or the last load failed.
			final BitmapDrawable screenshot = game.screenshots.get(position);
			txTitle.setText(null);
			txInfo.setText(null);
			imgIcon.setImageDrawable(screenshot);
			imgIcon.setBackgroundResource(com.dalbenor.speccy.deluxe.R.drawable.shadow);
			imgIcon.setScaleType(ScaleType.CENTER_INSIDE);
			// Even positions get white and odd ones the other shade, giving alternating stripes.
			v.setBackgroundColor((position & 0x1) == 0 ? Color.WHITE : 0xfff0fff0);

			if (screenshot == null) {
				final Handler handler = new Handler();
				final Runnable updateImage = new Runnable() {
					public void run() {
						// Applied only if the view still carries this position, since a recycled
						// row may show another item by now.
						if (imgIcon.getTag().equals(position))
							imgIcon.setImageDrawable(game.screenshots.get(position));
					}
				};
				new Thread() {
					public void run() {
						// A null result is stored too, so the row tries again the next time it is
						// bound.
						game.screenshots.put(position, loadScreenshot(context, pair.second));
						handler.post(updateImage);
					}
				}.start();
			}
		} else {
			txTitle.setText(pair.first);
			imgIcon.setImageResource(R.drawable.dotted);
			imgIcon.setBackgroundResource(0);
			imgIcon.setScaleType(ScaleType.CENTER);
			if (pair.first.startsWith("RUN ")) {
				// Shows only the file name without .zip, e.g. a/b/Game.tzx.zip becomes Game.tzx.
				txInfo.setText(pair.second.replaceAll("^.*/", "").replaceAll("\\.zip$", ""));
				v.setBackgroundColor(0xffffffe0);
			} else {
				txInfo.setText(pair.second);
				v.setBackgroundColor((position & 0x1) == 0 ? Color.WHITE : 0xfff0fff0);
			}
		}
		return v;
	}

}
