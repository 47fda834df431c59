/*
 * Robolectric tests that drive AzertyKeyboardService directly. Each test gets a fresh service and
 * an EditText bound to it by focus(), sends key-down events through key(), and reads what the
 * service committed with text(). They cover the plain, Shift, Caps Lock and AltGr layers, dead
 * keys, keys handed back to Android, moving input to another field, and the manifest entry.
 */
package com.renriria.azerty;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AzertyKeyboardServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AzertyKeyboardService service = Robolectric.buildService(AzertyKeyboardService.class).create().get();
	/**
	 * Initializers run in declaration order, so context and service exist before focus() binds the
	 * first field; a test may reassign field so that text() reads a later one.
	 */
	private EditText field = focus();

	/** Hands a new field to the service the way Android does when it gets the focus. */
	private EditText focus() {
		EditText next = new EditText(context);
		EditorInfo info = new EditorInfo();
		// startInput gets the connection the EditText builds while filling info, the same pair the
		// framework passes.
		service.onCreateInputMethodInterface().startInput(next.onCreateInputConnection(info), info);
		return next;
	}

	/**
	 * Returns true only if the service handled every code; &= does not short-circuit, so codes
	 * after an unhandled one are still sent.
	 */
	private boolean key(int metaState, int... codes) {
		boolean handled = true;
		for (int code : codes) handled &= service.onKeyDown(code, new KeyEvent(0, 0, ACTION_DOWN, code, 0, metaState));
		return handled;
	}

	private String text() {
		return field.getText().toString();
	}

	@Test
	public void keysGiveTheirAzertyCharacterInEachLayer() {
		assertTrue(key(0, KEYCODE_Q, KEYCODE_A, KEYCODE_SEMICOLON, KEYCODE_1));
		assertTrue(key(META_SHIFT_ON, KEYCODE_Q, KEYCODE_1));
		assertTrue(key(META_CAPS_LOCK_ON, KEYCODE_A));
		assertTrue(key(META_ALT_RIGHT_ON, KEYCODE_E));
		assertTrue(key(META_ALT_RIGHT_ON | META_SHIFT_ON, KEYCODE_0));
		// Traced: Q→a, A→q, semicolon→m, 1→&; Shift gives A and 1; Caps Lock on A gives Q; AltGr E
		// gives €, and AltGr with Shift on 0 still gives @.
		assertEquals("aqm&A1Q€@", text());
	}

	@Test
	public void deadKeysWaitForTheNextKey() {
		key(0, KEYCODE_LEFT_BRACKET);
		assertEquals("", text());
		key(0, KEYCODE_E);
		key(META_SHIFT_ON, KEYCODE_LEFT_BRACKET);
		key(0, KEYCODE_U);
		key(META_ALT_RIGHT_ON, KEYCODE_7);
		key(0, KEYCODE_Q);
		key(META_ALT_RIGHT_ON, KEYCODE_9);
		key(0, KEYCODE_O);
		// Any other mapped key, a second dead key too, gives the accent then the key.
		key(0, KEYCODE_LEFT_BRACKET, KEYCODE_W, KEYCODE_LEFT_BRACKET, KEYCODE_LEFT_BRACKET);
		key(META_SHIFT_ON, KEYCODE_LEFT_BRACKET, KEYCODE_Q);
		key(META_ALT_RIGHT_ON, KEYCODE_7);
		key(0, KEYCODE_1);
		// Traced: ^+e, ¨+u, `+a and ^+o compose; ^ then W gives ^z; two ^ presses give ^^; ¨ then
		// Shift Q gives ¨A; ` then 1 gives `&.
		assertEquals("êüàô^z^^¨A`&", text());
	}

	@Test
	public void keysTheLayoutLeavesAloneGoToAndroidAfterAPendingAccent() {
		assertFalse(key(0, KEYCODE_B));
		assertFalse(key(0, KEYCODE_SPACE));
		assertFalse(key(META_SHIFT_ON, KEYCODE_E));
		assertFalse(key(META_CTRL_ON, KEYCODE_Q));
		assertFalse(key(META_ALT_ON | META_ALT_LEFT_ON, KEYCODE_Z));
		assertEquals("", text());
		key(0, KEYCODE_LEFT_BRACKET);
		assertFalse(key(0, KEYCODE_ENTER));
		key(0, KEYCODE_E);
		// The pending ^ is committed as plain text when Enter is declined, so E then arrives alone
		// as e.
		assertEquals("^e", text());
	}

	@Test
	public void endOfInputCommitsAPendingAccentIntoItsField() {
		EditText first = field;
		key(META_SHIFT_ON, KEYCODE_LEFT_BRACKET);
		field = focus();
		key(0, KEYCODE_Q);
		// Starting input again ends the second field; the ¨ that was pending went to the first
		// field, and the second field holds only a.
		focus();
		assertEquals("¨", first.getText().toString());
		assertEquals("a", text());
	}

	@Test
	public void androidListsTheServiceAsAKeyboard() throws Exception {
		PackageManager packages = context.getPackageManager();
		// GET_META_DATA lets InputMethodInfo below read the input-method metadata from the service
		// entry.
		List<ResolveInfo> found = packages.queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_INPUT_METHOD, found.get(0).serviceInfo.permission);
		InputMethodInfo info = new InputMethodInfo(context, found.get(0));
		assertEquals("com.renriria.azerty/.AzertyKeyboardService", info.getId());
		assertEquals("AZERTY", info.loadLabel(packages).toString());
	}
}
