/*
 * Builds a LinkMovementMethod that takes over the release of a tap on a URLSpan, opens its URL
 * through ExternalIntents.openInBrowser and shows a toast when no app can; every other touch gets
 * the default link handling.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.ActivityNotFoundException;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens links tapped in a text view in a browser, and shows a message when no app opens them.
 */
public final class UrlClickHandler {

    private UrlClickHandler() {
    }

    public static UrlClickHandler init() {
        return new UrlClickHandler();
    }

    /** failedMessage is shown with the link's URL (its "%s") when no app opens the link. */
    public MovementMethod forUrl(final String failedMessage) {
        return new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // Only the release is handled here, so presses and drags keep their default
                // behaviour.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch coordinates become text layout coordinates: a tap at x 50 in an
                    // unscrolled view with 16 pixels of left padding is x 34 in the text.
                    int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                    int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                    Layout layout = widget.getLayout();
                    int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                    // Only the first span at the touched character is used.
                    URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                    if (links.length > 0) {
                        String url = links[0].getURL();
                        try {
                            ExternalIntents.openInBrowser(widget.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(widget.getContext(), String.format(failedMessage, url), Toast.LENGTH_SHORT).show();
                        }
                        // The touch is consumed even when opening failed, so the default handler
                        // does not act on it again.
                        return true;
                    }
                }
                return super.onTouchEvent(widget, buffer, event);
            }
        };
    }
}
