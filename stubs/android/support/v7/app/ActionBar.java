// Stand-in for the support library's ActionBar: wraps and hands on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Home area on or off: framework setDisplayShowHomeEnabled(b). */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** Logo instead of icon on or off: framework setDisplayUseLogoEnabled(b). */
    public void setDisplayUseLogoEnabled(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Title shown or not: framework setDisplayShowTitleEnabled(b). */
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Up arrow on or off: framework setDisplayHomeAsUpEnabled(b). */
    public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Home clickable or not: framework setHomeButtonEnabled(b). */
    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Title text: framework setTitle(CharSequence). */
    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    /** Title from a string id: framework setTitle(int). */
    public void setTitle(int titleId) {
        bar.setTitle(titleId);
    }
}
