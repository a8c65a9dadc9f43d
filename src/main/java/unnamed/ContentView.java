/*
 * Contract for screens hosted by ContentMidlet: each one hands out its Displayable and takes a
 * reference to the midlet. The caller gives it the page to show as a PageInfo, position and size,
 * background, cursor and icon images, a current index and named string parameters.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import pl.dalmevia.mobile.applications.contentshow.ContentMidlet;

public interface ContentView
{

    public abstract Displayable getDisplayable();

    public abstract void setMidlet(ContentMidlet contentmidlet);

    public abstract void showPage(PageInfo pageinfo);

    public abstract PageInfo getPage();

    public abstract void setWidth(int i);

    public abstract void setHeight(int i);

    public abstract void setX(int i);

    public abstract void setY(int i);

    public abstract void setBackgroundImage(Image image);

    public abstract void setCurrentIndex(int i);

    public abstract void setCursorImage(Image image);

    public abstract void setIconImage(Image image);

    public abstract void putParameter(String s, String s1);
}
