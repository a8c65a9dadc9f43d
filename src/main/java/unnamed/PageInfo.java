/*
 * Holds a page's title, index and attribute table; caption starts as an empty string.
 */
package unnamed;

import java.util.Hashtable;

public final class PageInfo
{

    public PageInfo(String s, int i, Hashtable hashtable)
    {
        caption = "";
        title = s;
        index = i;
        attributes = hashtable;
    }

    public String title;
    public String caption;
    public int index;
    public Hashtable attributes;
}
