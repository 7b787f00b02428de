/*
 * Passes the shared check in Audio224941Test this screen's class, its three expected track titles
 * and its description text, under Robolectric.
 */
package com.mivorio.dev673306.app704330;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio224959Test {

	@Test
	public void listsPlaysAndShowsTrackInfo() throws Exception {
		Audio224941Test.listsPlaysAndShowsTrackInfo(Audio224959.class, List.of("Tone A", "Tone B", "Tone C"),
				"A one-second tone at 520 Hz.");
	}
}
