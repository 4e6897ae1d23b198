/*
 * A Dialog with its own layout: a title view, a content area that holds one of a message, a custom
 * view or a list, and a bar of up to three text buttons. The views are looked up once in the
 * constructor, and after that the setters change them directly. WpsDialog.Builder collects
 * settings, and create() makes a new dialog and pushes only the values that were set. A list is
 * applied last, so it replaces any message or custom view. dismiss, isShowing and show forward to
 * a wrapped AlertDialog when one is held, and otherwise to the base Dialog.
 */
package com.valvolio.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvolio.wps.R;

public class WpsDialog extends Dialog {

	private AlertDialog.Builder alertBuilder = null;
	private AlertDialog alertDialog = null;

	private TextView titleView;
	private LinearLayout contentLayout;
	private RelativeLayout buttonLayout;
	private TextView positiveButton;
	private TextView neutralButton;
	private TextView negativeButton;
	private boolean singleChoice = false;
	private int checkedIndex;

	/**
	 * Field initializers run after the super constructor, so this is set by the time the
	 * constructor body runs. The setters use it to inflate views and load text.
	 */
	private Context context = getContext();

	protected WpsDialog(Context context) {
		super(context, R.style.en);
		initViews();
	}

	private void initViews() {
		// The content view must be set before the init methods, since they find their views inside
		// it.
		setContentView(R.layout.a3);
		initTitle();
		initContent();
		initButtons();
		// Touching outside the dialog closes it by default.
		setCanceledOnTouchOutside(true);
	}

	private void initTitle() {
		titleView = (TextView) findViewById(R.id.ax);
		titleView.setTextColor(Color.BLACK);
	}

	private void initContent() {
		contentLayout = (LinearLayout) findViewById(R.id.c8);
	}

	private void initButtons() {
		buttonLayout = (RelativeLayout) findViewById(R.id.c9);
		positiveButton = (TextView) findViewById(R.id.cb);
		neutralButton = (TextView) findViewById(R.id.ca);
		negativeButton = (TextView) findViewById(R.id.c_);
		positiveButton.setTextColor(Color.parseColor("#00904e"));
		neutralButton.setTextColor(Color.parseColor("#00904e"));
		negativeButton.setTextColor(Color.parseColor("#00904e"));
	}

	/**
	 * Maps a DialogInterface button constant to its text view. A null text hides that button, and
	 * hides the whole bar once all three buttons are hidden. Otherwise the bar and the button are
	 * shown, and a click closes the dialog before calling the listener with the button's id.
	 */
	public void setButton(int whichButton, CharSequence text,
			final OnClickListener listener) {
		TextView button;
		int clickedId = -1;
		switch (whichButton) {
		case DialogInterface.BUTTON_NEUTRAL:
			clickedId = DialogInterface.BUTTON_NEUTRAL;
			button = neutralButton;
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			clickedId = DialogInterface.BUTTON_NEGATIVE;
			button = negativeButton;
			break;
		case DialogInterface.BUTTON_POSITIVE:
			// clickedId stays -1 here, which is the value of BUTTON_POSITIVE, so the listener
			// still receives the positive id.
			button = positiveButton;
			break;
		default:
			// unknown buttons use the negative view but report -1
			button = negativeButton;
			break;
		}

		if (text == null) {
			button.setVisibility(View.GONE);

			if (positiveButton.getVisibility() == View.GONE
					&& negativeButton.getVisibility() == View.GONE
					&& neutralButton.getVisibility() == View.GONE) {
				buttonLayout.setVisibility(View.GONE);
			}
		} else {
			buttonLayout.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			button.setText(text);

			// The anonymous listener can only read a final copy.
			final int clickedId2 = clickedId;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Negative goes through cancel(), which also fires any cancel listener; the
					// other buttons only dismiss.
					if (clickedId2 == DialogInterface.BUTTON_NEGATIVE) {
						cancel();
					} else {
						dismiss();
					}
					// The listener runs after the close call.
					if (listener != null) {
						listener.onClick(WpsDialog.this, clickedId2);
					}
				}
			});
		}
	}

	/**
	 * Clears the content area first, so only the newest message, view or list stays; a null view
	 * just leaves the area empty.
	 */
	public void setCustomView(View view) {
		contentLayout.removeAllViews();

		if (view != null) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			contentLayout.addView(view, layoutParams);
		}
	}

	public void setMessage(CharSequence message) {
		setMessage(message, false);
	}

	/**
	 * Reuses the message view already in the content area if there is one, and otherwise inflates
	 * a fresh one. Either way, setCustomView reattaches it as the only child.
	 */
	public void setMessage(CharSequence message, boolean autoLink) {
		if (message == null) {
			contentLayout.removeAllViews();
		} else {
			View dialog_message = contentLayout
					.findViewById(R.id.cc);
			if (dialog_message == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				dialog_message = inflater.inflate(R.layout.a4,
						null);
			}
			TextView messageText = (TextView) dialog_message
					.findViewById(R.id.cd);
			messageText.setTextColor(Color.BLACK);
			// The link mask is only ever added, never cleared, so passing false after an earlier
			// true keeps the links.
			if (autoLink) {
				messageText.setAutoLinkMask(Linkify.ALL);
			}
			// Lets long messages scroll inside the text view.
			messageText.setMovementMethod(ScrollingMovementMethod.getInstance());
			messageText.setText(message);
			setCustomView(dialog_message);
		}
	}

	/**
	 * A null array empties the content area. With singleChoice set, rows use ChoiceAdapter, and a
	 * tap moves the check mark and reports the position without closing the dialog. Otherwise rows
	 * use StringListAdapter, and a tap only reports the position. In both cases the listener gets
	 * the row index as which.
	 */
	public void setItems(CharSequence[] items, final OnClickListener listener) {
		if (items == null) {
			contentLayout.removeAllViews();
		} else {
			// Looks in the dialog for an existing list to reuse before inflating a new one.
			ListView dialog_list = (ListView) findViewById(R.id.ce);
			if (dialog_list == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				dialog_list = (ListView) inflater
						.inflate(R.layout.a5, null);
			}

			if (singleChoice) {
				final ChoiceAdapter adapter = new ChoiceAdapter(context,
						items, checkedIndex);
				dialog_list.setAdapter(adapter);
				dialog_list
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView parent,
									View view, int position, long id) {
								// Moves the mark, then redraws the visible rows so the old mark
								// clears.
								adapter.setCheckedPosition(position);
								adapter.notifyDataSetChanged();

								if (listener != null) {
									listener.onClick(WpsDialog.this, position);
								}
							}
						});
				setCustomView(dialog_list);
			} else {
				dialog_list.setAdapter(new StringListAdapter(context, items));
				dialog_list
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView parent,
									View view, int position, long id) {
								if (listener != null) {
									listener.onClick(WpsDialog.this, position);
								}
							}
						});
				setCustomView(dialog_list);
			}
		}
	}

	@Override
	public void dismiss() {
		// Both fields must be set to use the wrapped alert dialog; otherwise the base Dialog is
		// closed.
		if (alertBuilder != null && alertDialog != null) {
			alertDialog.dismiss();
		} else {
			super.dismiss();
		}
	}

	@Override
	public boolean isShowing() {
		if (alertBuilder != null && alertDialog != null) {
			return alertDialog.isShowing();
		} else {
			return super.isShowing();
		}

	}

	@Override
	public void setOnCancelListener(OnCancelListener listener) {
		super.setOnCancelListener(listener);
	}

	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		super.setOnDismissListener(listener);
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the resource text and reuses the CharSequence overload.
		setTitle(context.getText(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null title hides the title view, so no empty row takes up space.
		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
	}

	@Override
	public void show() {
		// The wrapped AlertDialog is created on the first show and kept, so later calls show the
		// same instance.
		if (alertBuilder != null) {
			if (alertDialog == null) {
				alertDialog = alertBuilder.create();
			}
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		} else {
			super.show();
		}
	}

	/**
	 * Builder class for creating our custom dialogs
	 */
	public static class Builder {

		private boolean touchOutside = true;
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private boolean messageAutoLink;
		private View customView;
		private CharSequence positiveText;
		private CharSequence neutralText;
		private CharSequence negativeText;
		/**
		 * Receives the tapped row index.
		 */
		private OnClickListener itemsListener;
		private CharSequence[] items;
		private OnClickListener positiveListener;
		private OnClickListener neutralListener;
		private OnClickListener negativeListener;
		private OnCancelListener cancelListener;
		private OnDismissListener dismissListener;
		/**
		 * Only false is applied, since a new dialog is cancelable by default.
		 */
		private boolean cancelable = true;
		/**
		 * The last dialog made by create(); dismiss() acts on it.
		 */
		private WpsDialog dialog;
		private boolean singleChoice = false;
		/**
		 * Row index marked in single-choice mode.
		 */
		int checkedIndex;

		private boolean pending = false;

		/**
		 * Constructor that takes the context to initialize with
		 * 
		 * @param context
		 *            The context in which the dialog should run
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the title using the given resource id.
		 * 
		 * @param titleId
		 *            The desired resource identifier.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setTitle(int titleId) {
			title = context.getText(titleId);
			return this;
		}

		/**
		 * Loads items from a string-array resource and switches to single-choice mode with the
		 * given row checked. If the resource is missing, items keeps its previous value; if that
		 * is null, create() adds no list.
		 */
		public Builder setItemsFromResource(int resourceId, int checked,
				OnClickListener listener) {
			try {
				items = context.getResources().getStringArray(resourceId);
			} catch (Resources.NotFoundException e) {
			}

			checkedIndex = checked;
			itemsListener = listener;
			singleChoice = true;
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog
		 * is pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the positive
		 *            button
		 * @param listener
		 *            The {@link OnClickListener} to use.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setPositiveButton(int textId, OnClickListener listener) {
			positiveText = context.getText(textId);
			positiveListener = listener;
			return this;
		}

		public Builder setMessage(int message_id, boolean messageAutoLink) {
			message = context.getText(message_id);
			this.messageAutoLink = messageAutoLink;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public Builder setOnDismissListener(OnDismissListener listener) {
			dismissListener = listener;
			return this;
		}

		public Builder setCustomView(View view) {
			customView = view;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			setMessage(message, false);
			return this;
		}

		public Builder setMessage(CharSequence message, boolean autoLink) {
			this.message = message;
			this.messageAutoLink = autoLink;
			return this;
		}

		/**
		 * Unlike setItemsFromResource, this leaves singleChoice unchanged, so the list is plain
		 * unless single-choice mode was turned on earlier.
		 */
		public Builder setItems(CharSequence[] items, OnClickListener listener) {
			try {
				this.items = items;

			} catch (Resources.NotFoundException e) {
			}

			itemsListener = listener;

			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public WpsDialog create() {
			// Each call builds a fresh WpsDialog and replaces the stored one.
			dialog = new WpsDialog(context);

			applyToDialog();

			return dialog;
		}

		/**
		 * Order matters: the message and the custom view both clear the content area, so a custom
		 * view replaces a message, and items, applied last, replace both. Only non-null settings
		 * are pushed, so unset buttons are left as the layout defines them.
		 */
		private void applyToDialog() {
			if (!cancelable) {
				dialog.setCancelable(cancelable);
			}

			if (title != null) {
				dialog.setTitle(title);
			}

			if (message != null) {
				dialog.setMessage(message, messageAutoLink);
			}

			if (customView != null) {
				dialog.setCustomView(customView);
			}

			if (positiveText != null) {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						positiveText, positiveListener);
			}

			if (negativeText != null) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						negativeText, negativeListener);
			}

			if (neutralText != null) {
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						neutralText, neutralListener);
			}

			if (cancelListener != null) {
				dialog.setOnCancelListener(cancelListener);
			}

			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}

			if (items != null) {
				// These must be copied before setItems, which reads them to choose the adapter.
				dialog.singleChoice = singleChoice;
				dialog.checkedIndex = checkedIndex;
				dialog.setItems(items, itemsListener);
			}
		}

		/**
		 * Builds a new dialog and shows it, through the wrapped AlertDialog if one is held. It
		 * returns the dialog so callers can close it later.
		 */
		public WpsDialog show() {
			WpsDialog dialog2 = create();
			if (dialog2.alertBuilder != null) {
				if (dialog2.alertDialog == null) {
					dialog2.alertDialog = dialog2.alertBuilder.create();
				}
				dialog2.alertDialog.setCanceledOnTouchOutside(true);
				dialog2.alertDialog.show();
			} else {
				dialog2.show();
			}
			return dialog2;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog
		 * is pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the negative
		 *            button
		 * @param listener
		 *            The {@link OnClickListener} to use.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setNegativeButton(int textId, OnClickListener listener) {
			negativeText = context.getText(textId);
			negativeListener = listener;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message_id
		 * @return This Builder object
		 */
		public Builder setMessage(int message_id) {
			setMessage(message_id, false);
			return this;
		}

		/**
		 * Set a listener to be invoked when the neutral button of the dialog is
		 * pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the neutral
		 *            button
		 * @param listener
		 *            The {@link OnClickListener} to use.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setNeutralButton(int textId, OnClickListener listener) {
			neutralText = context.getText(textId);
			neutralListener = listener;
			return this;
		}

		/**
		 * Closes the dialog from the latest create() call, using the wrapped AlertDialog when one
		 * exists.
		 */
		public void dismiss() {
			if (dialog.alertBuilder != null && dialog.alertDialog != null) {
				dialog.alertDialog.dismiss();
			} else if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

}
