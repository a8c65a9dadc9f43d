/*
 * Contract for screens hosted by ContentMidlet: each one hands out its Displayable and takes a
 * reference to the midlet. The caller gives it the page to show as a PageInfo, the colours, the
 * spacer height, background, top and bottom images and the soft-key labels.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import pl.dalmevia.mobile.applications.contentshow.ContentMidlet;

public interface ContentView
{

    public abstract Displayable getDisplayable();

    public abstract void setMidlet(ContentMidlet midlet);

    public abstract void showPage(PageInfo page);

    public abstract PageInfo getPage();

    public abstract void setBackgroundColor(int color);

    public abstract void setTextColor(int color);

    public abstract void setDescriptionColor(int color);

    public abstract void setHighlightColor(int color);

    public abstract void setBackgroundImage(Image image);

    public abstract void setSpacerHeight(int spacerHeight);

    public abstract void setTopImage(Image image);

    public abstract void setBottomImage(Image image);

    public abstract void setSoftKeyLabels(String leftLabel, String rightLabel);
}
