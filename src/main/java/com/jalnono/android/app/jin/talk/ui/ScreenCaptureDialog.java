/*
 * Shows an image file in a dialog with an OK button that closes it. setImagePath must be called
 * before the view is created, and setContentView before onResume for the window to be sized to 80%
 * of that view's width and height.
 */
package com.jalnono.android.app.jin.talk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.jalnono.android.app.jin.R;

import java.io.FileInputStream;

public class ScreenCaptureDialog extends DialogFragment {

	ScreenCaptureDialog self = this;

	private String imagePath;
	
	View contentView;

	@Override
	public void onResume() {
		super.onResume();
		if (contentView != null) {
	        Window window = getDialog().getWindow();
	        // The sizes are read when the dialog resumes, so a view not yet laid out gives 0 for
	        // both.
	        window.setLayout((int)( contentView.getWidth() * 0.8), (int) (contentView.getHeight() * 0.8));
        }
	}
	public ScreenCaptureDialog getSelf() {
		return self;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_screen_capture, container,false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		ImageView capture = view.findViewById(R.id.capture_image_view);

		Bitmap bt = null;
		try {
			// The file is read in one call into a buffer sized by available(); on any error no
			// bitmap is set, so the layout's default image stays.
			FileInputStream fis = new FileInputStream(imagePath);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer, 0, size);              
			fis.close();

			bt = BitmapFactory.decodeByteArray(buffer, 0, size);
                
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bt != null) {
			capture.setImageBitmap(bt);
		}

		Button okBtn = view.findViewById(R.id.capture_ok_btn);

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSelf().dismiss();
			}
		});

		
		return view;
	}

}
