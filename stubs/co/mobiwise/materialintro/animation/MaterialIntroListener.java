// Stand-in for MaterialIntroView's MaterialIntroListener (library not served here): told the usage
// id of a hint the user tapped away.
package co.mobiwise.materialintro.animation;

public interface MaterialIntroListener {

    void onUserClicked(String materialIntroViewId);
}
