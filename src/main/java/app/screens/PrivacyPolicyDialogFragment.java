/*
 * Shows the privacy policy web page in a bottom sheet that opens fully expanded and covers the
 * screen height. Swiping the sheet to hidden dismisses the fragment. The close text only notifies
 * the listener set by the host; it does not dismiss the dialog itself. Links open inside the
 * WebView, and the WebView is stopped and destroyed with the view.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.wellavan.mdm.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PrivacyPolicyDialogFragment extends BottomSheetDialogFragment {

    /**
     * When no listener is set, the close text has no effect.
     */
    private OnCloseListener closeListener;
    private WebView webView;

    public PrivacyPolicyDialogFragment() {
        // Required empty public constructor
    }

    public interface OnCloseListener {
        void onClose(PrivacyPolicyDialogFragment dialogFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded here, after onCreateView has assigned webView.
        webView.loadUrl("https://product.example/ProductDataAndPrivacy.html#android");
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The design_bottom_sheet view is only reachable once the dialog is shown, so its behavior
        // is adjusted in an OnShowListener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog)
                        .findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                // Using the full screen height as peek height means even the collapsed state fills
                // the screen.
                bottomSheetBehavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels, true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }

                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Once the sheet is dragged to hidden, the fragment is dismissed so it
                        // does not linger without a visible sheet.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            PrivacyPolicyDialogFragment.this.dismiss();
                        }

                    }
                });
            }
        });

        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        TextView close = (TextView) view.findViewById(R.id.closeOk);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeListener != null) {
                    closeListener.onClose(PrivacyPolicyDialogFragment.this);
                }
            }
        });

        webView = (WebView) view.findViewById(R.id.webview);
        // Returning true after loadUrl keeps every link inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loading is stopped before destroy, and webView must not be used after this point.
        webView.stopLoading();
        webView.destroy();
    }

    public void setCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

}
