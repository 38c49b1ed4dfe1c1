/*
 * Asks for a promo code in a text field and hands a code that passes the check to the hosting
 * activity. PromoCodeFormatter rewrites the text on every edit into upper-case groups of four
 * separated by hyphens. Pressing OK runs submitCode. A code of the right form is sent to the
 * listener and the dialog closes; any other code puts an error on the input layout and leaves the
 * dialog open. The listener comes from onAttach and is set only when the context implements
 * PromoCodeListener.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.vkkarthiapp.filemanager.R;

public class PromoCodeDialog extends BaseDialogFragment {
	
	/**
	 * Stays null when the host does not implement PromoCodeListener; submitCode then closes the
	 * dialog without reporting the code.
	 */
	PromoCodeListener listener;

	TextInputEditText promoCodeEdit;
	TextInputLayout promoCodeLayout;
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PromoCodeListener) {
			listener =(PromoCodeListener)context;
		}
	}


    @Override
    public void onSetup() {
        super.onSetup();
    }

    @Override
    public Dialog createDialog() {
        android.support.v7.app.AlertDialog.Builder builder =
        		new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_promo_code);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_promocode_input, null,false);
        promoCodeEdit = (TextInputEditText)v.findViewById(R.id.promo_text);
        promoCodeLayout = (TextInputLayout)v.findViewById(R.id.promo_layout);

        promoCodeEdit.addTextChangedListener(new PromoCodeFormatter());

        builder.setCancelable(true);

        builder.setView(v);

        builder.setNegativeButton(android.R.string.cancel, null);
        // No listener is given here; onShow puts its own click handler on this button so that an
        // invalid code does not close the dialog automatically.
        builder.setPositiveButton(android.R.string.ok, null);
        
        final android.support.v7.app.AlertDialog dialog = builder.create();
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog's buttons can be fetched only after it is shown, which is why the
                // handler is attached in onShow.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        submitCode();
                    }
                });

            }
        });
        dialog.setCanceledOnTouchOutside(true);
		return dialog;
    }

    void submitCode() {

        String code = promoCodeEdit.getText().toString();

        if (isValidCode(code)) {
            if (listener != null) {
                listener.onCodeSubmitted(code);
            }
            dismiss();
        } else {
            promoCodeLayout.setError(getString(R.string.invalid_promo_code));
        }
    }
    public boolean isAlphanumeric(String str){
        // The pattern needs at least one character, so an empty string is not alphanumeric.
        return str.matches("[a-zA-Z0-9]+");
    }


    /**
     * 19 is four groups of four characters plus three hyphens, as in "ABCD-EFGH-IJKL-MNOP".
     * Hyphens are removed before the character check, but they still count toward the length.
     */
    boolean isValidCode(String code) {
        if (code.length() == 19 &&
                isAlphanumeric(code.replace("-", ""))) {
            return true;
        }
        return false;
    }


    public interface PromoCodeListener {
		void onCodeSubmitted(String code);
	}
    
    public class PromoCodeFormatter implements TextWatcher {
    	
    	/**
    	 * Holds the last text this watcher wrote back; afterTextChanged compares against it to
    	 * stop re-entering.
    	 */
    	private String previousText = "";
    	private boolean adding = true;
    	

    	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A one-character insert sets adding and a one-character delete clears it; other
			// edits, such as a paste, keep the previous value.
			if (before == 0 && count == 1) {
				adding = true;
			} else if (before == 1 && count == 0) {
				adding = false;
			}
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// s.replace below triggers this callback again with the formatted text; equal text
			// returns here and ends that loop.
			if (previousText.equals(text)) return;
			
			String insert = text.replace("-", "");
			
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < insert.length(); i++) {
				// Positions are counted on the text without hyphens, so "abcdef" becomes
				// "ABCD-EF".
				if (i > 0 && (i % 4 == 0)) {
					sb.append("-");
				}
				if (isAlphanumeric(String.valueOf(insert.charAt(i)))) {
					sb.append(Character.toUpperCase(insert.charAt(i)));
				}
			}
			
			// While typing, a full group gets its hyphen at once: the fourth character turns
			// "ABCD" into "ABCD-". After a backspace removes that hyphen, adding is false, so
			// "ABCD" is left alone.
			if (adding) {
				// 追加時は4文字ごとに次のハイフンを先に付ける
				String current = sb.toString();
				// A complete 19-character code gets no trailing hyphen.
				if (current.length() < 19 && !current.endsWith("-")) {
					String withoutHyphen = current.replace("-", "");
					if (withoutHyphen.length() > 0 && (withoutHyphen.length() % 4 == 0)) {
						sb.append("-");
					}
				}
			}
			previousText = sb.toString();
			
			// Replaces the whole content; this re-enters afterTextChanged, which the check above
			// stops.
			s.replace(0, s.length(), previousText);
		}
    }

}
