/*
 * Drives the game lifecycle through JSConnect's static calls against the running activity and
 * checks the effects on storage, engine state and the picture. Most tests start with openSample,
 * which grants storage, opens the bundled sample and waits, so later calls find a running game.
 * Button input is judged by reading the top-left pixel of the emulator view's bitmap, which
 * changes when a press takes effect. Pause, leaving the app, state slots, reset, close and sound
 * switching are each checked in their own test.
 */
package gbc.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.valranex.download.DownloadMgr;
import com.welnetra.emulator.EmuView;

import gbc.emulator.engine.EmuEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class GameJobsTest extends AppHarness {
	static final int A = EmuEngine.EMU_BUTTON_PRESS_A;

	private void grantStorage() throws Exception {
		JSConnect.requestPermission("cb");
		settle(50);
	}

	/**
	 * Storage must be granted before opening, because the bundled game is copied into the storage
	 * folder.
	 */
	private void openSample() throws Exception {
		grantStorage();
		JSConnect.openGame("sample", "games/sample.gbc");
		settle(100);
	}

	/**
	 * Finds the first EmuView among the content frame's children and returns its pixel at (0,0);
	 * it throws if no emulator view is attached.
	 */
	private int picture() {
		ViewGroup content = gbc.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof EmuView)
				return ((EmuView) content.getChildAt(i)).getBitmap().getPixel(0, 0);
		throw new AssertionError("no emulator view");
	}

	@Test
	public void storagePermissionGrantedReadiesStorageThenRunsCallback() throws Exception {
		grantStorage();
		// Granting storage runs the callback exactly once and hands the bridge no other script.
		assertEquals(Arrays.asList("cb();"), scripts());
		assertTrue(new File(DownloadMgr.instance().getFolderStorage()).isDirectory());
	}

	@Test
	public void openGameCopiesBundledGameAndRunsIt() throws Exception {
		openSample();
		assertTrue(EmuEngine.isOpened());
		assertEquals(DownloadMgr.instance().getGamePath("sample"), EmuEngine.getROMPath());
		// The running ROM is the copy in storage, 4096 bytes long.
		assertEquals(4096, new File(EmuEngine.getROMPath()).length());
	}

	@Test
	public void openGameOpensStoredGameWithoutCopying() throws Exception {
		grantStorage();
		// A 3-byte file is written under the id first; the asset path does not exist, so the game
		// can only open from that stored file.
		Files.write(new File(DownloadMgr.instance().getGamePath("kept")).toPath(), new byte[] { 1, 2, 3 });
		JSConnect.openGame("kept", "games/none.gbc");
		assertEquals("kept.gbc", EmuEngine.getROMNameExt());
		assertEquals(3, new File(EmuEngine.getROMPath()).length());
	}

	@Test
	public void gamePadPressReachesPicture() throws Exception {
		openSample();
		int idle = picture();
		JSConnect.gamePadPress(A);
		settle(100);
		assertNotEquals(idle, picture());
	}

	@Test
	public void pauseFlushesSaveRamAndIgnoresKeysUntilResumed() throws Exception {
		openSample();
		int idle = picture();
		// Pausing writes sample.sav. A press made while paused must leave the picture unchanged
		// after resume, and a press after resume must change it.
		JSConnect.pauseGame(1);
		assertTrue(new File(DownloadMgr.instance().getFolderStorage() + "sample.sav").exists());
		JSConnect.gamePadPress(A);
		JSConnect.pauseGame(0);
		settle(100);
		assertEquals(idle, picture());
		JSConnect.gamePadPress(A);
		settle(100);
		assertNotEquals(idle, picture());
	}

	@Test
	public void leavingTheAppFlushesSaveRamAndDestroyStopsTheGame() throws Exception {
		openSample();
		// The activity's own pause also writes the save file; stopping and destroying it then
		// closes the game.
		controller.pause();
		assertTrue(new File(DownloadMgr.instance().getFolderStorage() + "sample.sav").exists());
		controller.resume().stop().destroy();
		assertFalse(EmuEngine.isOpened());
	}

	@Test
	public void stateSlotsSaveLoadShowAndDelete() throws Exception {
		openSample();
		JSConnect.gamePadPress(A);
		settle(100);
		// Slot 1 is saved and reports 1; slot 2 was never saved and reports 0. The slot image is
		// written at the engine's bitmap size, and an empty slot's image is "".
		JSConnect.saveGame("sample", "1");
		assertEquals(1, JSConnect.isSlotAvailable("sample", "1"));
		assertEquals(0, JSConnect.isSlotAvailable("sample", "2"));
		JSConnect.loadGame("sample", "1");
		String image = JSConnect.getSlotImage("sample", "1");
		assertEquals(DownloadMgr.instance().getGameImageSlotPath("sample", "1"), image);
		Bitmap saved = BitmapFactory.decodeFile(image);
		assertEquals(EmuEngine.getBitmapWidth(), saved.getWidth());
		assertEquals(EmuEngine.getBitmapHeight(), saved.getHeight());
		assertEquals("", JSConnect.getSlotImage("sample", "2"));
		// After deletion, slot 1 gives the same answers as a slot never saved.
		JSConnect.deleteSlot("sample", "1");
		settle(10);
		assertEquals(0, JSConnect.isSlotAvailable("sample", "1"));
		assertEquals("", JSConnect.getSlotImage("sample", "1"));
	}

	@Test
	public void resetKeepsGameRunningAndCloseEndsIt() throws Exception {
		openSample();
		JSConnect.resetGame("sample", "games/sample.gbc");
		JSConnect.gamePadPress(A);
		settle(100);
		// >> binds tighter than &, so this keeps bits 20 to 23 of the pixel, the top four bits of
		// red, and expects them to equal A. That proves input still reaches the picture after a
		// reset.
		assertEquals(A, 0xF0 & picture() >> 16);
		JSConnect.closeGame();
		assertFalse(EmuEngine.isOpened());
	}

	@Test
	public void enableSoundSwitchesSoundToTheEngine() throws Exception {
		openSample();
		assertTrue(EmuEngine.getSoundLastWrittenSize() > 0);
		// With sound off, the engine's last written sound size drops to 0; turning it back on
		// makes it positive again.
		JSConnect.enableSound(0);
		settle(100);
		assertEquals(0, EmuEngine.getSoundLastWrittenSize());
		JSConnect.enableSound(1);
		settle(100);
		assertTrue(EmuEngine.getSoundLastWrittenSize() > 0);
	}
}
