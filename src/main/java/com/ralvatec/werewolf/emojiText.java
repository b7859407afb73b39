/*
 * Renders an HTML string with inline images into a TextView. Each image is resolved by looking up
 * its src as a drawable resource name. The laid-out TextView is then captured as a bitmap and
 * shown in an ImageView sized to match it. Capturing happens inside onCreate, so the view is
 * measured and laid out by hand first.
 */
package com.ralvatec.werewolf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class emojiText  extends Activity {
	TextView textView;
	ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emoji_text_layout);
		textView=(TextView)findViewById(R.id.textzview);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundColor(Color.WHITE);
		textView.setTextSize(20);
		// Every img tag uses src 'icon', so every image resolves to the same drawable and takes
		// the 30x30 branch below.
		String body="图像1<img src='icon'/>图像2<img src='icon'/>图像3<img src='icon'/>图像4<img src='icon'/>图像5<img src='icon'/>图像6<img src='icon'/>图像7<img src='icon'/>图像7<img src='icon'/>图像7<img src='icon'/>图像7<img src='icon'/>图像7<img src='icon'/>图像7<img src='icon'/>图像7<img src='icon'/>图像7<img src='icon'/><p>";
		Spanned span=Html.fromHtml(body,new Html.ImageGetter(){
			@Override
			public Drawable getDrawable(String s) {
				// For a name with no drawable field, getResourceId returns 0, and getDrawable
				// throws for that id.
				Drawable drawable=getResources().getDrawable(getResourceId(s));
				//注意在这里控制插入到TextView中的图片的大小，不然可能不显示可能会特别小
				if(s.equals("image3")){
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth()/2, drawable.getIntrinsicHeight()/2);
				}else{
					drawable.setBounds(0, 0, 30, 30);
				}
				return drawable;
			}
		},null);
		textView.setText(span);
		// LinkMovementMethod makes any link spans in the text respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		imageView =(ImageView)findViewById(R.id.showPic);
		// The imageView field must be assigned first, because convertViewToBitmap resizes it.
		Bitmap itembmp = convertViewToBitmap(textView);
		BitmapDrawable mBitmapDrawable = new BitmapDrawable(itembmp);
		imageView.setImageDrawable(mBitmapDrawable);
	}

	//获得资源文件ID
	public int getResourceId(String name){
		// Returns 0 when the name isn't a field of R.drawable or any other step throws; the
		// exception is swallowed.
		int id=0;
		try {
			Field f=R.drawable.class.getField(name);
			// The field holds the int resource id; it is read through its string form and parsed
			// back.
			id=Integer.parseInt(f.get(null).toString());
		}catch (Exception e){
		}
		return id;
	}
	public Bitmap convertViewToBitmap(View view){
		// UNSPECIFIED in both directions measures the text at its natural size, with no width
		// limit to wrap against.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Building the cache now makes getDrawingCache return the view as laid out above.
		view.buildDrawingCache();
		// The ImageView takes the text's measured size, so the bitmap is shown at its own pixel
		// size.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.height = view.getMeasuredHeight();
		layoutParams.width = view.getMeasuredWidth();
		imageView.setLayoutParams(layoutParams);
		// Returns a copy of the view's drawing cache, which the view may recycle or replace.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		return bitmap;
	}
}
