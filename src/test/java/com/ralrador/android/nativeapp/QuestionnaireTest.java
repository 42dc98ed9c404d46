package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.ralrador.android.nativeapp.presenter.item.AnswerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/**
 * From the launcher: a questionnaire card of the seed (Questionnaires, Health Survey) answered
 * in QuestionListActivity, and a one-by-one card (Intake Questionnaire) filled form by form in
 * FormActivity, answered again and deleted; AnswerThread sends the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    /** The answers of the question list that are checked, by their text. */
    private static List<String> checked(Host host) {
        ListAdapter list = ((QuestionListActivity) host.current()).getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) instanceof AnswerItem && ((AnswerItem) list.getItem(i)).isChecked()) {
                out.add(((AnswerItem) list.getItem(i)).getText());
            }
        }
        return out;
    }

    /** The text in the free-text answer dialog. */
    private static String field(Host host) {
        return ((EditText) host.view("edit")).getText().toString();
    }

    /** One activation per class: the wallet's statics outlive a test method in the shared sandbox. */
    @Test
    public void questionnaireAndOneByOneFormsAreAnswered() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        host.tap("Questionnaires").tap("Health Survey").tap("Health check");
        assertEquals(host.describe(), QuestionListActivity.class, host.current().getClass());

        host.tap("Fair").tap("Headache").tap("Other " + string("ClickToEditMsg"));
        assertEquals(host.describe(), "Other", field(host));
        host.type("edit", "").tap(string("SaveCmd"));
        assertEquals(host.describe(), string("ERROR_EMPTY_FREE_TXT_ANSWER"), host.toast().get(0));

        host.tap("Other " + string("ClickToEditMsg")).type("edit", "Dizzy").tap(string("SaveCmd"));
        // The next text entry shows its own answer, not the one typed before.
        host.tap("Phone " + string("ClickToEditMsg"));
        assertEquals(host.describe(), "Phone", field(host));
        host.type("edit", "555-0123").tap(string("SaveCmd"));

        host.click("action_bar_right_icon");
        assertTrue(host.describe(), host.screenTexts().contains(string("AnswerQuestionNotify")));
        assertTrue(Host.admin("events"), Host.admin("events").contains(
                "answer C-SURVEY-1 Feeling=Fair Symptoms=Headache Symptoms=Other(Dizzy) Contact=Phone(555-0123)"));

        host.tap(string("ContinueCmd"));
        assertEquals(host.describe(), CardListActivity.class, host.current().getClass());
        host.back().back().menu(string("SyncCmd"));
        host.tap("Questionnaires").tap("Health Survey").tap("Health check");
        List<String> answers = checked(host);
        assertEquals(host.describe(), "Fair", answers.get(0));
        assertEquals("Headache", answers.get(1));
        assertTrue(answers.get(2), answers.get(2).startsWith("Dizzy"));
        assertTrue(answers.get(3), answers.get(3).startsWith("555-0123"));
        // Answered and not updatable: read only, no save button.
        assertTrue(((QuestionListActivity) host.current()).mIsReadOnly);

        // One by one: a form at a time, then answered again, then deleted.
        host.back().back().tap("Intake Questionnaire").tap("Intake");
        assertEquals(host.describe(), FormActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("About you"));
        assertFalse(host.describe(), host.screenTexts().contains("Your measurements"));

        host.type("content", "John").click("next");
        assertEquals(host.describe(), FormActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("Your measurements"));
        assertFalse(host.describe(), host.screenTexts().contains("About you"));
        host.type("content", "80").click("next");
        assertTrue(Host.admin("events"), Host.admin("events").contains(
                "answer C-INTAKE-1 AboutYou=NameLabel AboutYou=Name(John) Measurements=WeightLabel Measurements=Weight(80)"));
        host.tap(string("ContinueCmd"));
        assertEquals(host.describe(), CardListActivity.class, host.current().getClass());

        host.tap("Intake").menu(string("ReAnswerCmd"));
        assertEquals(host.describe(), FormActivity.class, host.current().getClass());
        host.type("content", "Jim").click("next").click("next");
        assertTrue(Host.admin("events"), Host.admin("events").contains("AboutYou=Name(Jim)"));
        host.tap(string("ContinueCmd"));

        host.tap("Intake").menu(string("DelCmd")).tap(string("YesCmd")).tap(string("ContinueCmd"));
        assertEquals(host.describe(), CardListActivity.class, host.current().getClass());
        assertFalse(host.describe(), host.screenTexts().contains("Intake"));
        assertTrue(Host.admin("events"), Host.admin("events").contains("remove-card-from-wallet C-INTAKE-1"));
    }
}
