/*
 * Shows a dialog whose text, from the user_content string, has the user_private substring colored,
 * underlined and clickable, plus agree and disagree buttons. Each choice goes to the listener as a
 * number: 2 for the link, 3 for agree, 4 for disagree. setListener must be called before the user
 * can tap, since every handler calls the listener without a null check.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

public class PrivacyDialog extends AlertDialog {

    private TextView privacyTextView;
    private OnPrivacyChoiceListener listener;
    private Context context;

    private static int linkStart;
    private static int linkEnd;

    private static int subTotal;
    private static int subTotalPrice;


    public PrivacyDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setListener(OnPrivacyChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog_privacy);


        setupPrivacyText();
    }

    private void setupPrivacyText() {
        privacyTextView = findViewById(R.id.userArgTv);
        String content = context.getResources().getString(R.string.user_content);
        String linkText = context.getResources().getString(R.string.user_private);
        // user_content must contain user_private; otherwise indexOf gives -1 and setSpan throws
        // for the negative start.
        int startPos = content.indexOf(linkText);
        int endPos = startPos + linkText.length();
        linkStart = startPos;
        linkEnd = endPos;

        SpannableString spannableString = new SpannableString(content);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.click_txt_color));
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 处理点击事件
                listener.onChoice(2);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.click_txt_color));
                // The clickable span keeps the link color but turns off its own underline; the
                // separate UnderlineSpan draws the underline instead.
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };


        findViewById(R.id.agreeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChoice(3);
            }
        });

        findViewById(R.id.notAgreeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChoice(4);
            }
        });

        // 设置前景色颜色跨度
        spannableString.setSpan(colorSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The underline skips the first and last characters of the link text, so a seven-character
        // link gets characters 1 through 5 underlined.
        spannableString.setSpan(underlineSpan, linkStart + 1, linkEnd - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 设置可点击跨度
        spannableString.setSpan(clickableSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        // LinkMovementMethod routes taps to the ClickableSpan, and the transparent highlight hides
        // the selection color on tap.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTextView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        privacyTextView.setText(spannableString);
        // Outside taps and the back key do not close the dialog, so only a call to dismiss or hide
        // removes it.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }


    public interface OnPrivacyChoiceListener {
        void onChoice(int choice);
    }
}
