/*
 * Checks the two-way binding between a screen's template and its Datatypes. Each test builds
 * screens on the activity from TemplateTest, puts them in a ScreenGroup and resumes it, so the
 * views are filled from the WString, WBoolean and WInteger values. Edits then go back into those
 * values through a Transport click or saveForm, and refill or refillItem push changed values, or a
 * replaced spinner model, back into the views. tearDown clears Global.settings, which
 * createActivity sets, so no test sees another's settings.
 */
package ds.framework.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.screen.Screen;
import ds.framework.screen.ScreenGroup;
import ds.framework.template.Template.TItem;
import hu.jalbenex.bringapont.R;

/**
 * Form fields bound by a screen's template: the views show the Datatypes after a fill, and the
 * screen's form saves the user's edits into them.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	@After
	public void tearDown() {
		Global.settings = null;
	}

	/** The login form: its button saves the form and moves on. */
	class LoginScreen extends Screen {
		final WString mEmail = new WString("a@b.hu");

		LoginScreen(InterfaceScreenActivity in) {
			super(in, R.layout.login);
			// Its views are dropped when the group leaves this screen, which the first test relies
			// on to show that a rebuilt field is filled from the saved WString.
			mForcedClearOnLeave = true;
		}

		@Override
		protected TItem[] defineTemplate() {
			// The button's Transport names the group key of the next screen; the test expects the
			// click to save the edit text into mEmail and switch to that screen.
			return new TItem[] {
					new TItem(R.id.et_email, mEmail, Template.FIELD_EDITTEXT),
					new TItem(R.id.btn_login, new Transport("search")) };
		}
	}

	/** The search panel as the map screen binds it. */
	class SearchScreen extends Screen {
		final WBoolean mUseGps = new WBoolean();
		/**
		 * 13 is the second entry of the spinner's value array { 2, 13 }, so the county spinner
		 * opens at position 1, showing the second label.
		 */
		final WInteger mCounty = new WInteger(13);
		final WString mCity = new WString("Pecs");
		final TItem mCities = new TItem(R.id.sp_city,
				new FSpinner<String>(mCity, new String[] { "Pecs", "Mohacs" }, new String[] { "Pecs", "Mohacs" }),
				Template.FIELD_SPINNER, "cities_spinner");

		SearchScreen(InterfaceScreenActivity in) {
			super(in, R.layout.search_panel);
			// FCheckBox is given true as its checked value and false as unchecked, so this makes
			// the box start checked.
			mUseGps.set(true);
		}

		@Override
		protected TItem[] defineTemplate() {
			return new TItem[] {
					new TItem(R.id.chk_gps, new FCheckBox<Boolean>(mUseGps, true, false), Template.FIELD_CHECKBOX),
					new TItem(R.id.sp_county,
							new FSpinner<Integer>(mCounty, new String[] { "Baranya", "Pest" }, new Integer[] { 2, 13 }),
							Template.FIELD_SPINNER),
					mCities };
		}
	}

	@Test
	public void editTextIsSavedByTheTransportClickAndShownAgainOnTheRebuiltScreen() {
		TemplateTest.ScreenActivity activity = TemplateTest.createActivity();
		final LoginScreen login = new LoginScreen(activity);
		final SearchScreen search = new SearchScreen(activity);
		ScreenGroup group = new ScreenGroup(activity) {{
			addScreen("login", login);
			addScreen("search", search);
			setStartScreen("login");
		}};
		TemplateTest.resume(group);

		EditText email = (EditText) login.findViewById(R.id.et_email);
		assertEquals("a@b.hu", email.getText().toString());
		email.setText("x@y.hu");
		login.findViewById(R.id.btn_login).performClick();
		// The main looper is idled so that work queued by the click runs before the current screen
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(search, group.getCurrent());
		assertEquals("x@y.hu", login.mEmail.get());

		// the login screen dropped its views on leave; back there, the new field shows the saved text
		assertTrue(group.goBack());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(login, group.getCurrent());
		EditText rebuilt = (EditText) login.findViewById(R.id.et_email);
		// A different EditText instance shows that the views were rebuilt, so the text checked
		// below came from mEmail and not from the old view.
		assertNotSame(email, rebuilt);
		assertEquals("x@y.hu", rebuilt.getText().toString());
	}

	@Test
	public void checkBoxAndSpinnerSaveTheirStateIntoTheDatatypesAndShowThemAfterARefill() {
		TemplateTest.ScreenActivity activity = TemplateTest.createActivity();
		final SearchScreen search = new SearchScreen(activity);
		TemplateTest.resume(new ScreenGroup(activity) {{
			addScreen("search", search);
			setStartScreen("search");
		}});

		CheckBox gps = (CheckBox) search.findViewById(R.id.chk_gps);
		Spinner county = (Spinner) search.findViewById(R.id.sp_county);
		assertTrue(gps.isChecked());
		assertEquals(1, county.getSelectedItemPosition());
		assertEquals("Pest", county.getSelectedItem());

		gps.setChecked(false);
		county.setSelection(0);
		// saveForm copies the views' current state into the bound Datatypes; before it, the
		// changes above live only in the views.
		search.saveForm();
		assertFalse(search.mUseGps.get());
		// Position 0 maps through the value array to 2, not to its label.
		assertEquals(Integer.valueOf(2), search.mCounty.get());

		// new data and a refill: the views show it again
		search.mUseGps.set(true);
		search.mCounty.set(13);
		search.refill();
		assertTrue(((CheckBox) search.findViewById(R.id.chk_gps)).isChecked());
		assertEquals(1, ((Spinner) search.findViewById(R.id.sp_county)).getSelectedItemPosition());
	}

	@Test
	public void aRefilledSpinnerItemReplacesItsFormField() {
		TemplateTest.ScreenActivity activity = TemplateTest.createActivity();
		final SearchScreen search = new SearchScreen(activity);
		TemplateTest.resume(new ScreenGroup(activity) {{
			addScreen("search", search);
			setStartScreen("search");
		}});

		// the county changed: the cities spinner gets a longer list, as the map screen refills it
		String[] cities = { "Budapest", "Erd", "Vac" };
		// The new FSpinner is bound to the same WString, so a later saveForm still writes into
		// mCity; refillItem with the item's key rebinds the spinner to the three-entry list.
		search.mCities.value = new FSpinner<String>(search.mCity, cities, cities);
		search.refillItem("cities_spinner");
		Spinner city = (Spinner) search.findViewById(R.id.sp_city);
		assertEquals(3, city.getCount());
		// Index 2 is the third entry; saveForm maps it through the new value array to the third
		// city.
		city.setSelection(2);
		search.saveForm();
		assertEquals("Vac", search.mCity.get());
	}
}
