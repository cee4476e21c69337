/*
 * Shows a one-time alert dialog, gated by a boolean in preferences named after the app package.
 * The flag is cleared after the attempt whether or not the dialog appeared. Button labels and the
 * link address are stored Base64-encoded and decoded through toText. The dialog shows an optional
 * asset image, and its positive button opens the link through the Context kept in the static
 * field.
 */
package android.support.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;

public class FrAlert
{
 /**
  * Set on each ShowFRAlert call and read later by TelegramListener when its button is clicked.
  */
 static Context context;
 public static void ShowFRAlert(Context _context)
 {
  context=_context;
  SharedPreferences sP = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
  // The default of true means a fresh install, with the key absent, shows the dialog.
  if (sP.getBoolean("Zmlyc3RydW4", true))
  {
   try
   {
    AlertDialog.Builder ad = new AlertDialog.Builder(context);
    ad.setNeutralButton(toText("Q2xvc2U="), new CloseListener());
    ad.setPositiveButton(toText("VGVsZWdyYW0="), new TelegramListener());
    ImageView i = new ImageView(context);
    // If the asset image is missing or unreadable, the dialog still shows, only without the image
    // view.
    try{
    InputStream is = context.getAssets().open("frSplash.png");
    i.setImageDrawable(Drawable.createFromStream(is, null));
    is.close();
    ad.setView(i);
    }
    catch (Exception e)
    {
    }
    AlertDialog dialog=ad.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
   }
   catch (Exception e)
   {
    Toast.makeText(context, "Ошибка: " + e.toString(), Toast.LENGTH_LONG).show();
   }
   // Written even when building the dialog threw, so the dialog is never attempted again.
   sP.edit().putBoolean("Zmlyc3RydW4", false).commit();
  }
 }
 /**
  * Returns an empty string when the input isn't valid Base64 or decoding fails.
  */
 public static String toText(String source)
 {
  String result = "";
  try
  {
   result = new String(Base64.decode(source, Base64.DEFAULT), "UTF-8");
  }
  catch (Exception e)
  {
  }
  return result;
 }
 static class CloseListener implements DialogInterface.OnClickListener
 {
  @Override
  public void onClick(DialogInterface dialogInterface, int i)
  {
  }
 }
 static class TelegramListener implements DialogInterface.OnClickListener
 {
  @Override
  public void onClick(DialogInterface dialogInterface, int i)
  {
   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(toText("aHR0cHM6Ly90Lm1lL0xpZ2h0T25lVGVhbS8K")));
   context.startActivity(intent);
  }
 }
}
