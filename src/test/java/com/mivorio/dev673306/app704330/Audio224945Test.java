package com.mivorio.dev673306.app704330;

import static com.mivorio.dev673306.app704330.Audio224941Test.contextItem;
import static com.mivorio.dev673306.app704330.Audio224941Test.openFromHome;
import static com.mivorio.dev673306.app704330.Audio224941Test.row;
import static com.mivorio.dev673306.app704330.Audio224941Test.rowTitles;
import static com.mivorio.dev673306.app704330.Audio224941Test.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio224945Test {

	@Test
	public void listsPlaysAndShowsTrackInfo() throws Exception {
		ServiceHarness services = new ServiceHarness();
		Audio224945 screen = openFromHome(services, Audio224945.class).get();
		assertEquals(List.of("Tone A", "Tone B"), rowTitles(screen));
		row(screen, 1).performClick();
		services.run();
		assertEquals("Tone B", services.audioService.getCurrentItem().title);
		assertEquals("Tone B", text(screen, R.id.track_title));

		screen.onContextItemSelected(contextItem(6, 0));
		services.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A one-second tone at 460 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}
