// Stand-in for the support library's ActionBar (called by its short member names): wraps and hands on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home area: framework setDisplayShowHomeEnabled(true). */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** Logo instead of icon on or off: framework setDisplayUseLogoEnabled(b). */
    public void b(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Shows the title: framework setDisplayShowTitleEnabled(true). */
    public void c() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Up arrow on or off: framework setDisplayHomeAsUpEnabled(b). */
    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Makes home clickable: framework setHomeButtonEnabled(true). */
    public void b() {
        bar.setHomeButtonEnabled(true);
    }

    /** Title text: framework setTitle(CharSequence). */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** Title from a string id: framework setTitle(int). */
    public void a(int titleId) {
        bar.setTitle(titleId);
    }
}
