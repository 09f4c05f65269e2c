/*
 * Dialog fragment for one map point. A seek bar and repeating plus/minus buttons edit
 * target.altitude within the static minAltitude to maxAltitude range, a delete button removes the
 * marker through the hosting VisionPlusActivity, and the prev/next buttons ask that activity to
 * select a neighbouring point. Seek progress maps to altitude by an offset of minAltitude;
 * applyAltitude clamps each value, stores it in target and sets the bar back from the stored
 * value. dismiss tells the registered DismissListener before the fragment is removed.
 */
package com.alnetra.visionplus2;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnetra.visionplus2.touch.RepeatingTouchListener;
import com.google.android.gms.maps.model.i;

/**
 * Edits one point's altitude, held in target.altitude, and steps to the previous or next point. setup
 * must run before the dialog starts, because onStart reads target, index and count.
 */
public class GsPoiDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
	private LinearLayout rootLayout;
	/**
	 * Passed to removePoint when the point is deleted and returned by getMarker.
	 */
	private i marker;
	private SeekBar altitudeSeek;
	private TextView altitudeText;
	private ImageView closeBtn, deleteBtn, altMinusBtn, altPlusBtn;
	private TextView titleText;
	public int index;
	private int count;
	private Button prevBtn, nextBtn;
	private DismissListener dismissListener;
	/**
	 * Set just before dismiss on delete, so the DismissListener can tell a deletion from a plain
	 * close; setup clears it.
	 */
	public boolean deleted = false;

	/**
	 * Static, so every instance shares this range; with -500 and 500 the seek bar spans 0 to 1000.
	 */
	public static int minAltitude = -500;
	public static int maxAltitude = 500;
	private VisionPlusActivity.MapTarget target;

	public interface DismissListener {
		void onDismissed(DialogFragment dialog);
	}

	public void setup(i marker, VisionPlusActivity.MapTarget target, int index, int count) {
		this.marker = marker;
		this.target = target;
		this.index = index;
		this.count = count;
		// Cleared so that a dialog reused for another point does not carry over the previous
		// delete.
		deleted = false;
	}

	public i getMarker() {
		return marker;
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gspoi_dialog, container, false);
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		rootLayout = (LinearLayout) view.findViewById(R.id.dlg_gspoi_ly);
		altitudeSeek = (SeekBar) view.findViewById(R.id.gspoi_altitude_sb);
		altitudeText = (TextView) view.findViewById(R.id.gspoi_altitude_tv);


		closeBtn = (ImageView) view.findViewById(R.id.dlg_gspoi_titlebar_close_img);
		titleText = (TextView) view.findViewById(R.id.dlg_gspoi_titlebar_title_tv);
		altMinusBtn = (ImageView) view.findViewById(R.id.gspoi_alt_minus);
		altPlusBtn = (ImageView) view.findViewById(R.id.gspoi_alt_plus);
		deleteBtn = (ImageView) view.findViewById(R.id.dlg_gspoi_delete_img);

		prevBtn = (Button) view.findViewById(R.id.gspoi_prev_btn);
		nextBtn = (Button) view.findViewById(R.id.gspoi_next_btn);
	}

	@Override
	public void onStart() {
		super.onStart();

		// refreshViews sets the bar's maximum and altitude first, and the listeners are bound
		// afterwards; each set…Listener call replaces the earlier listener, so running this on
		// every start does not stack them.
		refreshViews();
		bindListeners();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.dlg_gspoi_titlebar_close_img:
				dismiss();
				break;
			// Clicks on the root layout also arrive here and fall to this branch, so a tap on it
			// does nothing.
			default:
				break;
		}
	}

	private void bindListeners() {
		rootLayout.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((VisionPlusActivity)getActivity()).removePoint(marker);
				// Set before dismiss, because dismiss calls the DismissListener first and the
				// listener can then read it.
				deleted = true;
				dismiss();
			}
		});
		altitudeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// applyAltitude calls setProgress, which fires this with fromUser false; the guard
				// stops that call from re-applying the altitude.
				if (fromUser)
					setAltitudeProgress(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setAltitudeProgress(seekBar.getProgress());
			}
		});

		altMinusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setAltitudeProgress(altitudeSeek.getProgress()-1);
			}
		});
		altMinusBtn.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				// isAdded skips the repeat once the fragment is detached, when getActivity would
				// return null; runOnUiThread makes the change on the UI thread whichever thread
				// calls onRepeat.
				if(isAdded()){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setAltitudeProgress(altitudeSeek.getProgress()-1);
						}
					});
				}
			}
		}));
		altPlusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setAltitudeProgress(altitudeSeek.getProgress()+1);
			}
		});
		altPlusBtn.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setAltitudeProgress(altitudeSeek.getProgress()+1);
						}
					});
				}
			}
		}));

		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((VisionPlusActivity)getActivity()).selectPoint(-1);
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((VisionPlusActivity)getActivity()).selectPoint(+1);
			}
		});
	}

	private void setAltitudeProgress(int progress) {
		int alt;
		if(minAltitude<0){
			// With minAltitude -500, progress 0 gives -500, 500 gives 0 and 1000 gives 500; with a
			// minAltitude of 100, progress 0 gives 100.
			alt=progress-Math.abs(Math.round(minAltitude));
		} else {
			alt=Math.round(minAltitude)+progress;
		}
		applyAltitude(alt);
	}

	private float progressFromAltitude(float alt) {
		float progress;
		if(minAltitude<0){
			// Inverse of setAltitudeProgress: with minAltitude -500, an altitude of 120 gives
			// progress 620.
			progress=Math.abs(Math.round(minAltitude)) + alt;
		}else {
			progress = alt - Math.round(minAltitude);
		}
		return progress;
	}

	private void applyAltitude(float alt) {

		// Clamping holds the plus/minus buttons at the ends: at 500, a plus gives progress 1001
		// and altitude 501, which is pulled back to 500, so the bar stays at 1000.
		alt=Math.min(Math.max(alt, Math.round(minAltitude)), Math.round(maxAltitude));

		target.altitude=alt;
		// The bar is set from the stored, clamped value, so the bar and target.altitude stay in step.
		int progress = (int)progressFromAltitude(target.altitude);

		altitudeSeek.setProgress(progress);
		altitudeText.setText(getString(R.string.altitude_fmt, Tools.formatDistanceMetersWhole(target.altitude)));
	}

	public void refreshViews() {
		titleText.setText(getString(R.string.gspoi_settings_fmt, index + 1));

		// With count 1, both the next and prev buttons are disabled.
		nextBtn.setEnabled(index == count-1 ? false : true);
		prevBtn.setEnabled(index == 0 ? false :true);

		// Both branches make absMinAlt equal -minAltitude, and absMaxAlt always equals
		// maxAltitude, so maxProgress is maxAltitude minus minAltitude: 1000 for -500 to 500, and
		// 400 for 100 to 500.
		int absMinAlt = Math.round(minAltitude < 0 ? Math.abs(minAltitude) : -minAltitude);
		int absMaxAlt = Math.max(maxAltitude, Math.min(maxAltitude, Math.round (maxAltitude)));
		int maxProgress = absMinAlt + absMaxAlt;

		altitudeSeek.setMax(maxProgress);
		// Runs after setMax, so the progress is not capped by the previous maximum.
		applyAltitude(target.altitude);
	}


	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	@Override
	public void dismiss() {
		// The listener runs while the fragment is still attached, before it is removed.
		if (dismissListener != null) {
			dismissListener.onDismissed(this);
		}

		// dismissAllowingStateLoss does not throw when the activity state is already saved;
		// popBackStack can still throw IllegalStateException in that case, and the exception is
		// swallowed.
		super.dismissAllowingStateLoss();
		try {
			getFragmentManager().popBackStack();
		} catch (IllegalStateException e) {
			// ignore
		}
	}
}
