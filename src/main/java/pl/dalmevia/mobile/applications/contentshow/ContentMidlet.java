/*
 * Runs a page-based content viewer. The constructor builds the configuration from application
 * attributes and a bundled properties resource, indexes page offsets in /main.txt, shows a splash
 * canvas and starts a loading thread. Canvases report user choices through navigate and
 * navigateBack, which update a history stack and call showPage; showPage sets pendingPage and
 * notifies the shared lock. The run loop wakes on that lock, then either shows an SMS form, sends
 * a pending SMS, or builds and displays the requested page through buildScreen. pendingPage, the
 * SMS fields and pageArgs are shared between the UI callbacks and the loading thread.
 */
package pl.dalmevia.mobile.applications.contentshow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AdCanvas;
import unnamed.BitmapFont;
import unnamed.ContentCanvas;
import unnamed.ContentView;
import unnamed.MenuCanvas;
import unnamed.PageInfo;
import unnamed.PolishTextReader;
import unnamed.TextLayout;

/**
 * Implements Runnable so the constructor can start its own loading thread, and CommandListener so
 * the SMS form's OK and cancel commands arrive in commandAction.
 */
public class ContentMidlet extends MIDlet implements Runnable, CommandListener {

  /**
   * Shared 2x2 fallback, created lazily by loadImageOrPlaceholder; showPage compares waitImage
   * against it by identity to tell whether /wait.png really loaded.
   */
  public static Image placeholderImage = null;

  /**
   * config holds settings and page names, with Integer values for 0x entries and String values
   * otherwise; pageTypes maps each parsed page name to 1 for content pages or 0 for menus;
   * properties holds the $-prefixed substitution keys applied to __TEXT lines.
   */
  private Hashtable config,pageTypes,properties;
  /**
   * The same canvas also serves as the wait screen in showPage and shows loading progress from
   * buildScreen.
   */
  private AdCanvas splash; // single object for splash screen and for ads
  /**
   * Captured in pauseApp and restored in startApp; it is null on first start, so startApp leaves
   * the splash shown by the constructor in place.
   */
  private Displayable pausedDisplayable = null;
  
  /**
   * Loaded once in the constructor and reused for every screen: the bottom image becomes the icon
   * image and the top image the cursor image.
   */
  private Image bottomImage, topImage;
  
  /**
   * Set from the real and video application attributes; they stay true unless the attribute parses
   * to an integer other than 1. When false, links marked r or v are dropped from pages and menus.
   */
  private boolean realEnabled = true;
  private boolean videoEnabled = true;

  /** After first request/screen exchange, buffered image is used during waiting. */
  public Image waitImage = null;

  /**
   * Parsed pages keyed by name; pruneCache keeps only menus still on the history stack, so content
   * pages are reparsed each time they are shown.
   */
  private Hashtable pageCache = new Hashtable(10);

  /*
    Dictionary containing index of all pages. Keys are page names, values are Integer,
    with offsets in main text file, at which pages start.
  */
  public Hashtable contentIndex=null;

  /*
    Name of currently rendered page. Next screen to display or null, if current
    screen has not yet been replaced.
  */
  private String pendingPage;
  /**
   * Monitor that showPage and exitApp notify to wake the loading thread in run.
   */
  private Object lock = new Object();
  /**
   * Cleared by exitApp to end the run loop.
   */
  private boolean running = true;

  // page navigation stack
  private Stack history = new Stack();
  /**
   * SMS state set by navigate for the sms, fSms and dSms actions and consumed by showSmsForm,
   * commandAction and consumePendingPage; smsLa null with smsMessage set means the recipient still
   * has to be typed into the form.
   */
  private String smsLa = null;
  private String smsMessage = null;
  private String smsOkPage = "";
  private String smsErrorPage = "";
  /**
   * Substitution values for the next page: the __ARG values of the page navigated from, plus $msg
   * and $la after an SMS send. They are applied to __TEXT lines and read by the SMS form as $arg7,
   * $arg8 and $arg9.
   */
  private Hashtable pageArgs = null;
  /**
   * True while the form collects text to append to the message rather than the recipient number.
   */
  private boolean smsInputMode = false;
  private Form smsForm;
  
  
  // ==========================================================================
  // == Initialization  =======================================================
  // ==========================================================================
  
  public ContentMidlet() {
    // Any failure during start-up is swallowed, so a missing resource or bad setting can leave
    // later fields unset and the loading thread unstarted.
    try {
      pageTypes = new Hashtable();
      properties = new Hashtable();
      config = loadProperties();
      // A default loading text is supplied when _props.txt does not define one, since showPage
      // always reads this key.
      if(!config.containsKey("loading-text"))
    	  config.put("loading-text", "\u0141adowanie...");
      // The index must exist before any page is built, because buildScreen seeks into /main.txt by
      // these offsets.
      loadIndex(new InputStreamReader(getClass().getResourceAsStream("/main.txt")));
      // render splash screen
      splash = new AdCanvas(this);
      // splash-image may be absent; loadImage then returns null rather than a placeholder.
      splash.setAdImage( loadImage((String)config.get("splash-image")) );
      bottomImage = loadImageOrPlaceholder((String)config.get("bottom-image"));
      topImage = loadImageOrPlaceholder((String)config.get("top-image"));
      
      splash.setBackgroundColor( (Integer) config.get("splash-background-color") );
      // The splash's action is the first page to open: start, unless page-start is configured.
      if (config.containsKey("page-start"))
        splash.actionUrl = (String)config.get("page-start");
      else
        splash.actionUrl = "start";
      splash.textColor = (Integer) config.get("highlight-color");
      Display.getDisplay(this).setCurrent(splash);
      splash.setProgress(-1);
      // initialize modules properties and menus
      registerMenus();
      // add midlet replacements to available properties
      properties.put("$NAME", getAppProperty("MIDlet-Name"));
      properties.put("$VER", getAppProperty("MIDlet-Version"));
      // run loading thread
      Thread t = new Thread(ContentMidlet.this);
      // The thread blocks in run until some call sets pendingPage, so the splash stays until the
      // first navigation request.
      t.start();
    } catch (Exception ignored) {
    }
  }

  /**
   * Registration order matters: buttons is registered twice, first with the menu font and then
   * with the font from /buttons.dat.
   */
  private void registerMenus() {
    // register fonts
    BitmapFont menuFont = new BitmapFont("/menu.dat");
    // Pairs the highlight colour with /red.png in the menu font; the placeholder is used if that
    // image is missing.
    menuFont.putImage(((Integer)config.get("highlight-color")).intValue(), loadImageOrPlaceholder("/red.png"));
    TextLayout.getInstance().registerFont(menuFont, "menu");
    TextLayout.getInstance().registerFont(menuFont, "buttons");
    TextLayout.getInstance().registerFont(new BitmapFont("/text.dat"), "text");
    TextLayout.getInstance().registerFont(new BitmapFont("/buttons.dat"), "buttons");
  }

  /**
   * Builds the configuration in layers, where later entries override earlier ones. First come
   * scroll-frame-delay and spacer-height from the attributes (defaults 20 and 2), then every
   * key:value line of /_props.txt, then content-prefix from the attributes if it is non-blank.
   * Also sets realEnabled, videoEnabled and the properties table as side effects.
   */
  private Hashtable loadProperties() {
    Hashtable configuration = new Hashtable();
	try {
	  // read 'real' attribute
	  String real = getAppProperty("real");
	  // A value that does not parse leaves the flag true; for example real=0 disables real links,
	  // while real=1 or an absent attribute keeps them.
	  if (real!=null)
		  realEnabled = (1 == Integer.parseInt(real.trim()));
	} catch (Exception e) {
	}
	
	try {
	  // read 'video' attribute
	  String video = getAppProperty("video");
	  if (video!=null)
		  videoEnabled = (1 == Integer.parseInt(video.trim()));
	} catch (Exception e) {
	}
	
    // default values
    String scroll_frame_delay = getAppProperty("scroll-frame-delay");
    // Integer.valueOf throws on a non-numeric attribute, and this is outside any try, so the
    // exception escapes to the constructor and aborts start-up.
    configuration.put("scroll-frame-delay", scroll_frame_delay != null ? Integer.valueOf(scroll_frame_delay) : new Integer(20));
    String spacer_height = getAppProperty("spacer-height");
    configuration.put("spacer-height", spacer_height != null ? Integer.valueOf(spacer_height) : new Integer(2));
    // copy internal properties
    PolishTextReader in = null;
    try {
      in = new PolishTextReader(getClass().getResourceAsStream("/_props.txt"));
      // Each line is split at its first colon. A line with no key before a colon, a blank one
      // included, is skipped.
      for (String line = null; (line = in.readText(false)) != null;) {
        if (line.indexOf(":") < 1)
          continue;
        String key = line.substring(0,line.indexOf(":"));
        String valuestr = line.substring(line.indexOf(":")+1);
        Integer ivalue = null;
        // try to parse number if the value looks like one
        if (valuestr.toLowerCase().startsWith("0x"))
          try {
            // Only 0x-prefixed values become Integer, so 0x10 is stored as 16, while a decimal
            // such as 20 stays a String; a malformed hex value falls back to the String.
            ivalue = new Integer(Integer.parseInt(valuestr.substring(2), 16)); } catch (NumberFormatException ee) {}
        // store parsed value
        if (key.charAt(0)=='$') {
          // Keys starting with $ go only to the substitution table as raw strings, never into
          // config.
          this.properties.put(key, valuestr);
        } else if (ivalue!=null) {
          configuration.put(key, ivalue);
        } else {
          configuration.put(key, valuestr);
        }
      }
      // Read after the file, so the attribute overrides a content-prefix from _props.txt; if
      // reading the file throws, this step is skipped as well.
      String content_prefix = getAppProperty("content-prefix");
      if (content_prefix != null && ! content_prefix.trim().equals(""))
    	  configuration.put("content-prefix", content_prefix);
    } catch (Exception ignored) {
    } finally {
      try { if (in!=null)
        in.close(); } catch (Exception ignored) {}
    }

    return configuration;
  }

  /**
   * Prefixes '/' so the name resolves from the archive root; for example img/a.png becomes
   * /img/a.png.
   */
  private static String withLeadingSlash(String path) {
    if (path.startsWith("/")) {
      return path;
    } else {
      return new StringBuffer().append('/').append(path).toString();
    }
  }

  // ==========================================================================
  // == Splash screen / MIDlet actions  =======================================
  // ==========================================================================

  /**
   * Restores the screen that was shown before the application was paused.
   */
  public final void startApp() throws MIDletStateChangeException {
    // Null on the first start, so the splash set by the constructor stays on screen.
    if (pausedDisplayable != null)
      Display.getDisplay(this).setCurrent(pausedDisplayable);
  }

  /**
   * Shows the wait screen with its designated image and default values
   * and passes the requested page to the loading thread.
   */
  private void showPage(String action) {
    splash.setBackgroundColor( (Integer) config.get("wait-background-color") );
    // The wait image is loaded only once. If /wait.png is missing, the placeholder is stored and
    // the splash keeps its previous image.
    if (waitImage==null)
      waitImage = loadImageOrPlaceholder("/wait.png");
    if (waitImage!=placeholderImage)
      splash.setAdImage(waitImage);
    splash.message = (String)config.get("loading-text");
    splash.actionUrl = null;
    setDisplay(splash);
    // pendingPage is written under the lock that run takes it with. A null action still wakes run,
    // which then runs the SMS flow or shows the menu canvas again.
    synchronized(lock) {
      pendingPage = action;
      lock.notify();
    }
  }

  /**
   * Returns null, not the placeholder, when the name is null or the image cannot be read.
   */
  private Image loadImage(String url) {
    String file = url;
    if (file==null)
      return null;
    String filename = withLeadingSlash(file);
    try {
      return javax.microedition.lcdui.Image.createImage(filename);
    } catch (IOException ignored) {
    }
    return null;
  }

  /**
   * Returns the view for a page, taken from pageCache or parsed from its record in /main.txt, and
   * configures it from config while splash progress moves from 10 to 95. The result is null when
   * the record is not a page or menu. Any Throwable is swallowed, and whatever screen had been
   * assigned by then is returned.
   */
  private ContentView buildScreen(String pagename) {
    // Pruning runs first, so a content page is never served from the cache, and a menu is served
    // from it only while its name is on the history stack.
    pruneCache(pageCache);
    // Both canvases are singletons shared by every page, so each build starts by clearing them.
    resetScreens();
    ContentView screen = null;
	PageInfo currentPage = null;
    try
    {
      if (pageCache.containsKey(pagename)) {
        splash.setProgress(50);
        currentPage = (PageInfo) pageCache.get(pagename);
      } else {
        splash.setProgress(10);
        // clean up
        MenuCanvas.getInstance().showPage(null);
        // read page using polish text interface
        PolishTextReader in = null;
        try
        {
          in = new PolishTextReader(getClass().getResourceAsStream("/main.txt"));
          // An unknown page name yields offset 0, so reading starts at the beginning of the file.
          int offset = getPageOffset(pagename);
          // Skips to the offset in chunks of at most 64 characters and raises progress each time
          // another tenth of the distance is passed. For example, offset 1000 gives progressStep
          // 100; after 128 characters are skipped, pos becomes 2 and progress 12.
          int readin = Math.min(64, offset);
          int progressStep = offset/10, pos = 1;
          offset -= readin;
          for (int actual=0;readin>0;readin=Math.min(64, offset), offset -= readin) {
            in.skip(readin);
            actual += readin;
            if (actual > progressStep*pos) {
              pos = 1 + actual/progressStep;
              splash.setProgress(10 + pos);
            }
          }
          splash.setProgress(20);
          String line;
          // The record must begin with a __TYPE: line; otherwise nothing is parsed and currentPage
          // stays null.
          if ((line=in.readText(false)).startsWith("__TYPE:")) {
            // found page type
            String type = line.substring("__TYPE:".length());
            // page properties to be read
            String sign_l = null,sign_r = null;
            String action_l = null,action_r = null;
            // A page record is read until a blank line or the end of the stream. Body items
            // (__TEXT, __IMAGE, __AUDIO and link groups) are appended to pages in order, while the
            // other tags set single fields where the last occurrence wins.
            if (type.equals("page")) {
              // read page
              Vector pages = new Vector();
              String action_next = null;
              String action_prev = null;
              String button_sign = null;
              String la = null;
              String smsOk = null;
              String smsError = null;
              String uri = null;
              String align = null;
              String caption = null;
              int recommendable = 1;
              // link collects one hyperlink's __HLNK fields, keyed by the character after __HLNK.
              // It is flushed into pages whenever another body item or a new link starts, and
              // dropped instead when linkDefined is false.
              Hashtable oneArgument=null, link = new Hashtable();
              boolean linkDefined = true;
              while ((line=in.readText(false)) != null && ! line.equals("")) {
                if (line.startsWith("__TEXT")) {
                  if (link.size() > 0) {
                    if(linkDefined)
                      pages.addElement(link);
                    link = new Hashtable();
                  }
                  // The text after the first colon is expanded in passes, each replacing every
                  // occurrence: $PR becomes content-prefix, then each properties key, then each
                  // pageArgs key; for example $PR/x with prefix abc becomes abc/x.
                  StringBuffer substi = new StringBuffer(line.substring(line.indexOf(":")+1));
                  int index = 0;
                  while ((index=substi.toString().indexOf("$PR")) != -1) {
                    substi.delete(index, index+"$PR".length());
                    substi.insert(index, config.get("content-prefix"));
                  }
                  for(Enumeration e=properties.keys();e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    while ((index=substi.toString().indexOf(key)) != -1) {
                      substi.delete(index, index+key.length());
                      substi.insert(index, properties.get(key));
                    }
                  }

                  // pageArgs holds the __ARG values of the page navigated from, so a page can show
                  // values defined on its predecessor.
                  if(pageArgs!=null){
					for(Enumeration e=pageArgs.keys();e.hasMoreElements();) {
						String key = (String) e.nextElement();
						while ((index=substi.toString().indexOf(key)) != -1) {
						  substi.delete(index, index+key.length());
						  substi.insert(index, pageArgs.get(key));
						}
					  }
				  }
                  
                  pages.addElement(substi.toString());
                } else if (line.startsWith("__ARG")){
                
                  if(oneArgument == null)
            		  oneArgument = new Hashtable();
                  
                  // __ARGn:value stores value under $argn, using only the single character after
                  // __ARG; for example __ARG7:Hello gives $arg7 = Hello, which the SMS form can
                  // later use as its initial message.
                  oneArgument.put("$arg"+line.substring("__ARG".length(), "__ARG".length()+1), line.substring("__ARGx:".length()));
                  
                } else if (line.startsWith("__ALIGN:")) {
                  align = line.substring("__ALIGN:".length());
                } else if (line.startsWith("__LSM:")) {
                  sign_l = line.substring("__LSM:".length());
                } else if (line.startsWith("__RSM:")) {
                  sign_r = line.substring("__RSM:".length());
                } else if (line.startsWith("__LRI:")) {
                  action_l = line.substring("__LRI:".length());
                } else if (line.startsWith("__RRI:")) {
                  action_r = line.substring("__RRI:".length());
                } else if (line.startsWith("__DESC")) {
                  caption = line.substring("__DESC:".length());
                } else if (line.startsWith("__AUDIO")) {
                  if (link.size() > 0) {
                    if(linkDefined)
                      pages.addElement(link);
                    link = new Hashtable();
                  }
                  // Audio is stored as decoded bytes, or as null when the resource is missing.
                  pages.addElement( readXoredResource(line.substring(line.indexOf(":")+1)) );
                } else if (line.startsWith("__REC:false")) {
                  // Only the exact prefix __REC:false marks the page as non-recommendable; any
                  // other __REC line is ignored.
                  recommendable = 0;
                } else if (line.startsWith("__IMAGE")) {
                  if (link.size() > 0) {
                    if(linkDefined)
                      pages.addElement(link);
                    link = new Hashtable();
                  }
                  // A missing image is added as a null element, since loadImage returns null.
                  pages.addElement( loadImage(line.substring(line.indexOf(":")+1)) );
                } else if (line.startsWith("__NEXT:")) {
                  action_next = line.substring("__NEXT:".length());
                } else if (line.startsWith("__PREV:")) {
                  action_prev = line.substring("__PREV:".length());
                } else if (line.startsWith("__LA:")) {
                  la = line.substring("__LA:".length());
                } else if (line.startsWith("__SMSOK:")) {
                  smsOk = line.substring("__SMSOK:".length());
                } else if (line.startsWith("__SMSERR:")) {
                  smsError = line.substring("__SMSERR:".length());
                } else if (line.startsWith("__MSG:")) {
                  // Only $PR is expanded in the SMS message, before the tag is stripped;
                  // properties and pageArgs keys are not applied here.
                  StringBuffer substi = new StringBuffer(line);
                  int index = 0;
                  while ((index=substi.toString().indexOf("$PR")) != -1) {
                    substi.delete(index, index+"$PR".length());
                    substi.insert(index, config.get("content-prefix"));
                  }
                  line = substi.toString();
                  button_sign = line.substring("__MSG:".length());
                } else if (line.startsWith("__HLNK")) {// add new entry - link
                  // The character after __HLNK names the field. The n field starts a new link and
                  // flushes the previous one. The character after n marks r or v links, which are
                  // hidden when real or video support is off.
                  if (line.charAt("__HLNK".length())=='n')
                  {
                    if (link.size() > 0)
                    {
                      if(linkDefined)
                        pages.addElement(link);
                      link = new Hashtable();
                    }
                    if ((!realEnabled) && (line.charAt("__HLNKn".length())=='r'))
                    {
                      linkDefined = false;
                    }
                    else if((!videoEnabled) && (line.charAt("__HLNKn".length())=='v'))
                    {
                      linkDefined = false;
                    }
                    else
                      linkDefined = true;
                  } else if (line.charAt("__HLNK".length())=='m') {
                	 StringBuffer substi = new StringBuffer(line);
                	 int index = 0;
                	 while ((index=substi.toString().indexOf("$PR")) != -1) {
                		 substi.delete(index, index+"$PR".length());
                		 substi.insert(index, config.get("content-prefix"));
                	 }
                	 line = substi.toString();
                  }
                  // Every __HLNK line, including the n line, stores the text after its first colon
                  // under its field letter; for example __HLNKm:$PR/a with prefix p stores m
                  // mapped to p/a.
                  link.put("" + line.charAt("__HLNK".length()), line.substring(line.indexOf(':') + 1));
                } else if (line.startsWith("__URI:")) {// uri to open
                  uri = line.substring("__URI:".length());
                }
              }

              // The last open link is flushed here, because no further body item will do it.
              if (link.size() > 0)
              {
                if(linkDefined)
                  pages.addElement(link);
              }

              splash.setProgress(30);
              
              // navigate later reads args, la, smsMsg, smsOk, smsErr and uri from these
              // attributes, and buildScreen reads lbutton, rbutton, rrequest, uri and smsMsg to
              // choose the buttons.
              Hashtable attrib = new Hashtable();
              // page data
              attrib.put("content", pages);
              attrib.put("pointer", new Integer(0));
              if (oneArgument != null)
            	  attrib.put("args", oneArgument);
              if (action_next!=null && !action_next.equals(pagename))
                attrib.put("nextpage", action_next);
              if (action_prev!=null && !action_prev.equals(pagename))
                attrib.put("prevpage", action_prev);
              // signs
              if (sign_l!=null) attrib.put("lbutton", sign_l);
              if (sign_r!=null) attrib.put("rbutton", sign_r);
              // actions
              if (action_l!=null && !action_l.equals(pagename)) attrib.put("lrequest", action_l);
              if (action_r!=null && !action_r.equals(pagename)) attrib.put("rrequest", action_r);
              // SMS and URI fields are kept only when AdCanvas reports the capability, so the buy
              // button and the sms and uri actions depend on it.
              if (la!=null && AdCanvas.isAvailable()) attrib.put("la", la);
              if (button_sign!=null && AdCanvas.isAvailable()) attrib.put("smsMsg", button_sign);
              if (smsError!=null && AdCanvas.isAvailable()) attrib.put("smsErr", smsError);
              if (smsOk!=null && AdCanvas.isAvailable()) attrib.put("smsOk", smsOk);
              if (uri!=null && AdCanvas.isEnabled()) attrib.put("uri", uri);
              if (align!=null)
                attrib.put("align", align);
              if(recommendable == 0)
            	  attrib.put("non_recommendation", "");
              // Index 1 marks a content page; pageTypes records the same value so navigateBack can
              // find menus.
              currentPage = new PageInfo(pagename, 1, attrib);
              if (caption!=null)
                currentPage.caption = caption;
              pageTypes.put(pagename, new Integer(1));
            } else if (type.equals("menu")) {// page type is menu
              // read page
              Vector pages = new Vector();
              String caption = null;
              while ((line=in.readText(false)) != null && ! line.equals("")) {
                if (line.startsWith("__DESC:")) {
                  caption = line.substring("__DESC:".length());
                } else if (line.startsWith("__LSM:")) {
                  sign_l = line.substring("__LSM:".length());
                } else if (line.startsWith("__RSM:")) {
                  sign_r = line.substring("__RSM:".length());
                } else if (line.startsWith("__LRI:")) {
                  action_l = line.substring("__LRI:".length());
                } else if (line.startsWith("__RRI:")) {
                  action_r = line.substring("__RRI:".length());
                } else if (line.startsWith("__PREV:")) {
                  // skipped in menus
                } else {
                  //in the property "label" we also can get additional properties.
                  String label = line.substring(0,line.lastIndexOf(':'));
                  String destination = line.substring(label.length()+1);
                  // Requiring more than two characters means a bare label such as :r is kept as
                  // written rather than treated as a suffix.
                  if (label.length()>2 && label.charAt(label.length()-2)==':') {
                    if(label.charAt(label.length()-1)=='r') {// real link
                      if(realEnabled)
                        pages.addElement(new String[]{label.substring(0, label.length()-2), destination});
                    }
                    else if(label.charAt(label.length()-1)=='v') {// video link
                      if(videoEnabled) 
                        pages.addElement(new String[]{label.substring(0, label.length()-2), destination});
                    } else
                      pages.addElement(new String[]{label, destination});
                  } else {
                    pages.addElement(new String[]{label, destination});
                  }
                }
              }
              // extract labels and commands to 2 input arrays
              String[] labels = new String[pages.size()];
              String[] commands = new String[pages.size()];

              splash.setProgress(30);

              for (int i=0;i < pages.size();i++) {
                String[] page = (String[]) pages.elementAt(i);
                labels[i] = page[0];
                commands[i] = page[1];
              }

              Hashtable attrib = new Hashtable();
              attrib.put("labels", labels);
              attrib.put("targets", commands);
              // parameters used for moving
              attrib.put("currentSelectedEntryIndex", new Integer(0));
              attrib.put("currentClipCursor", new Integer(0));
              attrib.put("currentOffset", new Integer(0));
              // signs
              if (sign_l!=null) attrib.put("lbutton", sign_l);
              if (sign_r!=null) attrib.put("rbutton", sign_r);
              // actions
              if (action_l!=null && !action_l.equals(pagename)) attrib.put("lrequest", action_l);
              if (action_r!=null && !action_r.equals(pagename)) attrib.put("rrequest", action_r);
              currentPage = new PageInfo(pagename, 0, attrib);
              if (caption!=null)
                currentPage.caption = caption;
              pageTypes.put(pagename, new Integer(0));
            }
          }
        } catch (Exception ignored) {
        } finally {
          try { if (in!=null)
            in.close(); } catch (Exception ignored) {}
        }
      }
      
      splash.setProgress(40);
      
      // Button labels default from config, and a page's __LSM and __RSM override them; rbutton
      // replaces both the select and the buy label.
      String back_sign =(String) config.get("button-return");
      String fwd_sign =(String) config.get("button-select");
      String sms_sign =(String) config.get("button-buy");
      if (currentPage != null) {
        // initialize new screen set button signs dependingly on its type
        if (currentPage.attributes.containsKey("lbutton")) {
		  back_sign = (String) currentPage.attributes.get("lbutton");
		}
		if (currentPage.attributes.containsKey("rbutton")) {
		  sms_sign = fwd_sign = (String) currentPage.attributes.get("rbutton");
		}
        if (currentPage.index == 1) {
          screen = (ContentCanvas.getInstance());
          // A content page shows the buy label on the right when it has a uri or SMS message, the
          // select label when it has a right request, and no right label otherwise.
          if(currentPage.attributes.containsKey("uri")
        	  || currentPage.attributes.containsKey("smsMsg"))
        	  // uri or sms => buy button
        	  screen.setSoftKeyLabels(back_sign, sms_sign);
          else if(currentPage.attributes.containsKey("rrequest"))
	          screen.setSoftKeyLabels(back_sign, fwd_sign);
    	  else screen.setSoftKeyLabels(back_sign, null);
        } else if (currentPage.index == 0) {
          screen = MenuCanvas.getInstance();
          ((MenuCanvas) screen).setRenderer(TextLayout.getInstance());
          screen.setSoftKeyLabels(back_sign, fwd_sign);
        } 
        // Reloaded from the archive on every build, unlike the top and bottom images loaded once.
        screen.setBackgroundImage(loadImage((String)config.get("background-image")));
        // The colours and spacer height are handed over through setTextColor, setHighlightColor,
        // setDescriptionColor, setBackgroundColor and setSpacerHeight. Each is cast to Integer, so a
        // missing or non-hex entry throws and the Throwable handler ends the setup.
        screen.setTextColor((Integer)config.get("foreground-color"));
        screen.setHighlightColor((Integer)config.get("highlight-color"));
        int buttonOption = ((Integer)config.get("button-color")).intValue();
        if(config.containsKey("description-color")){
          screen.setDescriptionColor((Integer)config.get("description-color"));
        }
        splash.setProgress(60);
        screen.setBackgroundColor((Integer) config.get("background-color"));
        splash.setProgress(70);
        screen.setSpacerHeight(((Integer)config.get("spacer-height")).intValue());
        splash.setProgress(80);

        screen.setBottomImage(bottomImage);
        splash.setProgress(85);

        screen.setTopImage(topImage);
        screen.showPage(currentPage); // call after bitmaps were set
        splash.setProgress(90);
        splash.setProgress(95);
      }
    }
    catch(Throwable t)
    {
    }
    return screen;
  }

  /**
   * Nulling smsForm makes showSmsForm rebuild the form from the current pageArgs.
   */
  private void resetScreens() {
    MenuCanvas.getInstance().showPage(null);
    ContentCanvas.getInstance().showPage(null);
    smsForm=null;
  }

  /**
   * Unknown names give 0; contentIndex must already be loaded.
   */
  private int getPageOffset(String page) {
    if (contentIndex.containsKey(page))
      return ((Integer) contentIndex.get(page)).intValue();
    return 0;
  }

  /**
   * Scans the text once, character by character, for __NAME: markers. The rest of that line
   * becomes the page name, and the stored offset is the count of characters read so far with
   * carriage returns not counted. For __NAME:start followed by a newline, start is stored with
   * offset 13, the first character of the next line.
   */
  private void loadIndex(InputStreamReader index) {
    final byte[] mark = new byte[] {'_','_','N','A','M','E',':'};
    // Runs only once; later calls keep the existing index.
    if (contentIndex!=null) return;
    contentIndex = new Hashtable(10);
    ByteArrayOutputStream name = new ByteArrayOutputStream();
    try {
      for (int offset=0,j=0,i=0; i>=0;) {
        if ((i = index.read()) != '\r') {
          offset++;
        }
        if (j < mark.length) {
          if (i==mark[j]) {
            j++;
          } else {
            j = 0;
          }
        } else if (i == '\r') {
          // carriage returns are skipped
        } else if (i == '\n' || i<0) {
          j = 0;
          // Also reached at the end of the stream, so a name on a last line without a newline is
          // still indexed.
          contentIndex.put( name.toString(), new Integer(offset) );
          name.reset();
        } else {
          name.write(i);
        }
      }
    } catch (IOException ignored) {
    } finally {
      try { index.close(); } catch (IOException ignored) {}
    }
  }

  /**
   * Remove from the cache content pages and items that aren't on current history stack.
   * @param data  Cache to be pruned.
   */
  private void pruneCache(Hashtable data) {
	String key;
	for (Enumeration e=data.keys();e.hasMoreElements();) {
      key = (String) e.nextElement();
      PageInfo page = (PageInfo) data.get(key);
      // Keeps menus whose name is on the history stack and removes everything else; with history
      // [start, news], a cached start menu survives and a cached content page does not.
      if (page.index != 1 && history.contains(key))
        continue;
      data.remove(key);
    }
  }

  public final void pauseApp() {
    // Remembers the current screen so startApp can restore it on resume.
    pausedDisplayable = Display.getDisplay(this).getCurrent();
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

  private void setDisplay(Displayable d) {
    Display.getDisplay(this).setCurrent(d);
  }


  /**
   * Application loading thread. Waits while pending page is not set and then
   * triggers default menu rendering or rendering sepcific page part.
   * Application exit is handled by notifier.
   */
  public final void run() {
    splash.startAdTimer();
    while (running) {
      synchronized(lock) {
        try
        {
          // Waits only when no page is pending, so a request set before the thread reached this
          // point is not lost.
          if (pendingPage == null)
            lock.wait();
        } catch (InterruptedException ignored) {
        }
        try
        {
          // Each pass then waits a further 40 ms, even after being woken.
          lock.wait(40);
        } catch (InterruptedException ignored) {
        }
      } //synchronized

      // show sms form
      if(showSmsForm())
        continue;

      // The SMS form takes priority: while it is needed, the loop shows it and skips page
      // building. Otherwise any pending SMS is sent here, on this thread, and its result page
      // replaces the request.
      String page = consumePendingPage();

      if (page != null) {
        // action routing
        try
        {
          ContentView screen = buildScreen(page);
          screen.setMidlet(this);
          splash.setProgress(-1);
          setDisplay(screen.getDisplayable());
        } catch (Exception e) {
        }
      } else {
        // A wake with no page, such as showPage(null) with no SMS to send, shows the menu canvas
        // again.
        splash.setProgress(-1);
        setDisplay( MenuCanvas.getInstance().getDisplayable() );
      }

    }
  }
  
  /** Returns the page to display next.
   *  If an sms is pending, sends it and returns the page for its result.
   */
  private String consumePendingPage() {
    String result;
    // Taken and cleared at once, so a page that fails to build is not built again, and a request
    // that showPage makes meanwhile waits for the next pass.
    synchronized(lock) {
      result = pendingPage;
      pendingPage = null;
    }
	// was SMS sending requested?
    if (smsLa!=null && smsMessage!=null) {
      result = AdCanvas.sendSms(smsLa,smsMessage) ? smsOkPage : smsErrorPage;
      if (pageArgs == null)
        pageArgs = new Hashtable(2);
      pageArgs.put("$msg", smsMessage);
      pageArgs.put("$la", smsLa);
      // The result page is shown without passing through navigate, so page-smsreturn is pushed
      // onto history in its place.
      history.push(config.get("page-smsreturn"));
    }
  	// Cleared after every call, so one request sends at most one SMS.
  	smsLa = smsMessage = null;
    return result;
  }
  
  private boolean showSmsForm() {
    resetScreens();
    // The form is needed when the recipient is unknown (message set, number not) or when extra
    // text is being collected. resetScreens has just nulled smsForm, so the form is rebuilt every
    // time.
    if((smsLa==null && smsMessage!=null) || smsInputMode) {
      if(smsForm==null) {
    	// The title, prompt and initial message come from the page arguments $arg9, $arg8 and
    	// $arg7 when present, otherwise from the order-for-sb-form entries in config, and each
    	// passes through fixPolishChars, as do the two command labels.
    	String formName2=null;
    	if(pageArgs!=null && pageArgs.containsKey("$arg9"))
    	  formName2 = (String) pageArgs.get("$arg9");
    	else
          formName2 = ""+config.get("order-for-sb-form-name");
    	char[] formName2char = formName2.toCharArray();
    	PolishTextReader.fixPolishChars(formName2char);
    	String formName = new String(formName2char);
        
        smsForm = new Form(formName);
    	char[] buyChar = ((String)config.get("button-buy")).toCharArray();
    	PolishTextReader.fixPolishChars(buyChar);
    	char[] returnChar = ((String)config.get("button-return")).toCharArray();
    	PolishTextReader.fixPolishChars(returnChar);
    	smsForm.addCommand(new Command(new String(buyChar), Command.OK, 0));
    	smsForm.addCommand(new Command(new String(returnChar), Command.CANCEL, 0));
    	smsForm.setCommandListener(this);
    	
    	String label2;
    	if(pageArgs!=null && pageArgs.containsKey("$arg8"))
      	  label2 = (String) pageArgs.get("$arg8");
      	else
    	  label2 = config.get("order-for-sb-form-prompt")+"";
    	char[] label2char = label2.toCharArray();
      	PolishTextReader.fixPolishChars(label2char);
    	String label = new String(label2char);
    	
        // This must stay the first item, because commandAction reads form item 0; it accepts up to
        // 13 characters as a phone number.
        smsForm.append(new TextField(label, "", 13,TextField.PHONENUMBER));
        
    	String initialMessage2;
    	if(pageArgs!=null && pageArgs.containsKey("$arg7"))
    	  initialMessage2 = (String) pageArgs.get("$arg7");
    	else
    	  initialMessage2 = config.get("order-for-sb-form-message")+"";
    	char[] initialMessage2char = initialMessage2.toCharArray();
    	PolishTextReader.fixPolishChars(initialMessage2char);
      	String initialMessage = new String(initialMessage2char);
    	
        smsForm.append(initialMessage);
      }
      setDisplay(smsForm);
      return true;
    }
    
    return false;
  }

  /**
   * Switch to next page.
   * @param view   The content page which submitted the request.
   * @param target Request callback
   */
  public final void navigate(ContentView view, Object target) {
    try
    {
      // Non-string targets and empty strings are ignored.
      if (!(target instanceof String)) {
        return;
      } else if (null == target || "".equals(target)) {
        return;
      }
      String action = (String) target;
      // PREV pops the current page and shows the one beneath it. If that leaves history empty the
      // application exits, and if exiting fails the page is pushed back.
      if ("PREV".equals(action)) {// go back
        if (!history.isEmpty()) {
          Object page = history.pop();
          if (history.isEmpty()) {
            if (!exitApp()) { // stay on the current page
              history.push(page);
            }
            return;
          }
          showPage((String) history.peek());
        }
        return;
      }
      // The page being left is cached before routing, and its args become pageArgs for the next
      // page; with a null view, pageArgs keeps its previous value.
      if (null != view) {
        pageCache.put(view.getPage().title, view.getPage());
        if (view.getPage().attributes.containsKey("args"))
          pageArgs = (Hashtable) view.getPage().attributes.get("args");
        else
          pageArgs = null;
      }
      // filter always forwarding keys
      if ("END".equals(action)) {
        // END exits without touching history.
        exitApp();
        return;
      } else if ("uri".equals(action)) {
      // open uri
        try
        {
          // A true result from the platform request leads to page-URI-monit, an exception leads to
          // page-URI-error, and a false result stays on the page; both follow-ups go through
          // navigate and are pushed onto history.
          if(AdCanvas.openPlatformUrl(this, (String)view.getPage().attributes.get("uri")))
            navigate(view, config.get("page-URI-monit"));
        }
        catch(Exception e)
        {
          navigate(view, config.get("page-URI-error"));
        }
        return;
      } else if ("sms".equals(action)) {// send sms
        // The recipient and message come from the page's la and smsMsg, and the result pages
        // default to page-smsok and page-smserror. With both set, showPage(null) lets run send the
        // SMS directly.
        smsLa = (String)view.getPage().attributes.get("la");
        smsMessage = (String) view.getPage().attributes.get("smsMsg");
        if (view.getPage().attributes.containsKey("smsOk"))
          smsOkPage = (String)view.getPage().attributes.get("smsOk");
        else
          smsOkPage = (String)config.get("page-smsok");
        if (view.getPage().attributes.containsKey("smsErr"))
          smsErrorPage = (String)view.getPage().attributes.get("smsErr");
        else
          smsErrorPage = (String)config.get("page-smserror");
        showPage(null);
        return;
      } else if ("fSms".equals(action)) {// send sms with interactive sb form
        smsLa = (String)view.getPage().attributes.get("la");
        smsMessage = (String) view.getPage().attributes.get("smsMsg");
        if (view.getPage().attributes.containsKey("smsOk"))
          smsOkPage = (String)view.getPage().attributes.get("smsOk");
        else
          smsOkPage = (String)config.get("page-smsok");
        if (view.getPage().attributes.containsKey("smsErr"))
          smsErrorPage = (String)view.getPage().attributes.get("smsErr");
        else
          smsErrorPage = (String)config.get("page-smserror");
        // Input mode makes run show the form, and on OK its text is appended to the message.
        smsInputMode = true;
        showPage(null);
        return;
      } else if ("dSms".equals(action)) {// send sms - don't show sb form
        smsMessage = (String) view.getPage().attributes.get("smsMsg");
        // A null recipient makes run show the form so the number can be entered.
        smsLa = null;
        if (view.getPage().attributes.containsKey("smsOk"))
          smsOkPage = (String)view.getPage().attributes.get("smsOk");
        else
          smsOkPage = (String)config.get("page-smsok");
        if (view.getPage().attributes.containsKey("smsErr"))
          smsErrorPage = (String)view.getPage().attributes.get("smsErr");
        else
          smsErrorPage = (String)config.get("page-smserror");
        showPage(null);
        return;
      } else if (history.contains(action)) {
        // A target already on the stack unwinds history down to it before it is pushed again, so
        // the name appears once. For example, [start, a, b] with target a leaves [start, a].
        while (!action.equals(history.pop())) {
        }
      }
      history.push(action);
      showPage(action);
      return;
    } catch (Throwable t) {
    }
    return;
  }

  /**
   * Return one page back in application.
   * @param view   The content page which submitted the request.
   * @param target Request callback
   */
  public final void navigateBack(ContentView view, Object target) {
    try
    {
      if (null != view) {
        pageCache.put(view.getPage().title, view.getPage());
      }
      // Leaving a menu counts as PREV. With a null view, only target PREV is handled, because the
      // check short-circuits before view is used.
      if ("PREV".equals(target) || view.getPage().index == 0) {
        if (!history.isEmpty()) {
          Object page = history.pop();
          if (history.isEmpty()) {
            if (!exitApp()) { // stay on the current page
              history.push(page);
            }
            return;
          }
          showPage((String) history.peek());
        }
        return;
      } else if (null != target && history.contains(target)) {
        String dest = (String) target;
        while (!dest.equals(history.pop())) {
        }
        history.push(dest);
        showPage(dest);
        return;
      }
      // Otherwise entries are popped until one parsed as a menu is found and shown. Pages never
      // parsed are not in pageTypes and are skipped, and if no menu remains the application exits.
      while (!history.isEmpty()) {
        String dest = (String) history.pop();
        if (pageTypes.containsKey(dest) && ((Integer)pageTypes.get(dest)).intValue() == 0) {
          history.push(dest);
          showPage(dest);
          break;
        }
      }
      if(history.isEmpty())
        exitApp();
    } catch (Throwable t) {
    }
    return;
  }

  /**
   * Stops the content canvas, ends the run loop and wakes the thread before notifying the
   * platform. Returns false only if one of these steps throws, so callers can stay on the current
   * page.
   */
  private boolean exitApp() {
    try {
      ContentCanvas screen = ContentCanvas.getInstance();
      screen.stop();
      running = false;
      synchronized (lock) {
        lock.notify();
      }
      notifyDestroyed();
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Unlike loadImage, it does not return null for a missing image, but the shared placeholder,
   * which callers recognise by identity. A null name also yields the placeholder, since the
   * exception is caught.
   */
  public static Image loadImageOrPlaceholder(String name) {
    try {
      if(placeholderImage==null)
        placeholderImage = javax.microedition.lcdui.Image.createImage(2,2);
    } catch(Throwable t) {}

    try {
      Image loadedImage;
      if (name.length()>0 && name.charAt(0)=='/')
        loadedImage = Image.createImage(name);
      else
        loadedImage = Image.createImage(new StringBuffer().append("/").append(name).toString());
      return loadedImage;
    } catch (Exception e) {
    }

    return placeholderImage;
  }

  /**
   * Loads XORed resource contained in jar archive and returns its content.
   * Resource loading is performed using midlet's class loader.
   * @param resourceName  Resource name in jar; a leading '/' is added if missing.
   * @return Content of desired resource.
   */
  private byte[] readXoredResource(String resourceName) {
    InputStream in = null;
    try {
      if(resourceName.startsWith("/"))
        in = this.getClass().getResourceAsStream(resourceName);
      else
        in = this.getClass().getResourceAsStream("/"+resourceName);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Every byte is XORed with the same constant, so the whole resource is held in memory in
      // decoded form; a missing resource leaves in null, and the exception makes the method return
      // null.
      for (int data; (data=in.read())!=-1; out.write( 81 /* 0x51 */ ^ data)) {}
      return out.toByteArray();
    } catch (Exception ignored) {
      return null;
    } finally {
      try { if (in!=null)
        in.close(); } catch (Exception ignored) {}
    }
  }

  public final void commandAction(Command c, Displayable d) {
    // OK stores the field text as the recipient, or in input mode appends it to the message after
    // a space, then wakes run with no page so the SMS is sent.
    if(c.getCommandType() == Command.OK) {// ok, fwd
      if (null != smsForm) {
    	TextField smsField = (TextField)smsForm.get(0);
    	if(smsField!=null) {
    	  if(smsInputMode)
            smsMessage += " "+smsField.getString();
    	  else
    	    smsLa = smsField.getString();
    	}
      }
      // Input mode is cleared before run wakes, so showSmsForm does not show the form again and
      // consumePendingPage sends the SMS once both recipient and message are set.
      smsInputMode=false;
  	  showPage(null);
    } else {// cancel, back
      // Cancel clears all SMS state and pageArgs, so nothing is sent and the next page gets no
      // stale arguments.
      smsLa = smsMessage = smsErrorPage = smsOkPage = null;
      pageArgs=null;
      // The dummy entry is the one navigateBack's PREV pop removes, so the page that was on top
      // before the form is shown again; with an otherwise empty history the application exits.
      history.push("none");
      navigateBack(null,"PREV");
      smsInputMode = false;
    }
  }
}
