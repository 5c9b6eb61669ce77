/*
 * A WebView that, while write is 0, replaces the input type it asks the keyboard for with plain
 * text without suggestions. Any other value leaves WebView's own choice.
 */
package com.bravalix.beidiandanci.MyWebViewSettings;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class NoSuggestionsWebView extends WebView {
    //0：拼写单词，键盘不给联想和自动纠错；1：普通输入
    public int write = 0;

    public NoSuggestionsWebView(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // This runs after super, so the override replaces whatever input type WebView wrote into
        // outAttrs.
        if (write == 0) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        return connection;
    }
}
