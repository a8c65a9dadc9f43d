package pl.dalmevia.mobile.applications.contentshow;

import static org.junit.Assert.*;
import static pl.dalmevia.mobile.applications.contentshow.Phone.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.PageInfo;

/** Job 2: menu entries marked r and v, and links marked nr, are hidden when the real and video attributes are 0. */
public class HiddenEntriesTest {

	@Test
	public void realAndVideoEntriesAreHidden() throws Exception {
		start("real: 0", "video: 0");
		press(SELECT);
		PageInfo menu = waitForPage("start");
		List<String> labels = Arrays.asList((String[]) menu.attributes.get("labels"));
		assertFalse(labels.contains("Tylko real"));
		assertFalse(labels.contains(raw("Tylko wideo")));
		choose("Linki");
		int links = 0;
		for (Object item : (Object[]) waitForPage("links").attributes.get("contenttable"))
			if (item.getClass().getSimpleName().equals("MenuItem"))
				links++;
		assertEquals(2, links);
	}
}
