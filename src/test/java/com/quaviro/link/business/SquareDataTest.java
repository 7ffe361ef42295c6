/*
 * Runs SquareData against a logged-in session, calling each method through
 * MicroblogBusinessTest.background, which hands back the call's result. One test posts a blog
 * naming a topic, then reads the hot topic list and the editor's hot search. The other takes one
 * project through creation, a refused duplicate, lookup by name, a description, swapped members, a
 * reload, deletion and a second deletion that finds nothing.
 */
package com.quaviro.link.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.model.BlogProjectTopicModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The blog square (SquareData) on the stand-in: topics come from the posts that name them, and a
 * project is created, found, described, given and relieved of members, and deleted; a repeated
 * project name is refused with the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareDataTest {

    /**
     * Runs before each test, so every SquareData call below is made by the logged-in test user.
     */
    @Before
    public void login() throws Exception {
        TestApp.login();
    }

    @Test
    public void postedTopicsAreHot() throws Exception {
        // The topic appears twice: between # marks in the content and as an entry of the topics
        // array.
        JsonObject blog = new JsonObject();
        blog.addProperty("content", "about #Harbour# today");
        JsonArray topics = new JsonArray();
        topics.add("Harbour");
        blog.add("topics", topics);
        // blockingFirst waits for the post to finish, so the topic exists before hotTopic reads
        // the list.
        BlogServiceV1.Instance.sendUserBlog(blog).blockingFirst();

        List<BlogProjectTopicModel> hot = MicroblogBusinessTest.background(SquareData::hotTopic);
        // The flag is OR-ed over the whole list, so only the topic's presence counts, not its
        // position.
        boolean found = false;
        for (BlogProjectTopicModel topic : hot)
            found |= "Harbour".equals(topic.getTitle());
        assertTrue(found);
        // searching from the editor lists the typed text first, then the known topics without it again
        List<BlogProjectTopicModel> typed = MicroblogBusinessTest.background(() -> SquareData.hotSearch("Harb", SquareData.LIST_TYPE_TOPIC, SquareData.FROM_TWEET));
        // The typed text sits at index 0 and the completed topic at index 1.
        assertEquals("Harb", typed.get(0).getTitle());
        assertEquals("Harbour", typed.get(1).getTitle());
    }

    @Test
    public void projectLifecycle() throws Exception {
        // The nanoTime suffix keeps the title unique across runs, so a project left by an earlier
        // run cannot turn the first addProject into the duplicate code 6.
        final String title = "Bridge " + System.nanoTime();
        assertEquals(0, (int) MicroblogBusinessTest.background(() -> SquareData.addProject(title, new ArrayList<String>(Arrays.asList("u-bob")))));
        // The same title again is refused with 6, whatever the member list holds.
        assertEquals(6, (int) MicroblogBusinessTest.background(() -> SquareData.addProject(title, new ArrayList<String>())));

        final BlogProjectTopicModel project = MicroblogBusinessTest.background(() -> SquareData.detailsDataByName(title));
        assertNotNull(project);
        assertEquals(Arrays.asList("u-bob"), project.getBlogAccount());
        // Setting the description and changing members return 1 on success, while addProject
        // returns 0.
        assertEquals(1, (int) MicroblogBusinessTest.background(() -> SquareData.releaseServerData(project.getTopicId(), "spans the river", title)));
        assertEquals(1, (int) MicroblogBusinessTest.background(() -> SquareData.addProjectParticipant(project.getTopicId(), new ArrayList<String>(Arrays.asList("u-carol")))));
        assertEquals(1, (int) MicroblogBusinessTest.background(() -> SquareData.delProjectParticipant(project.getTopicId(), new ArrayList<String>(Arrays.asList("u-bob")))));
        // Reloads by id to see both changes together: the new description, and carol in place of
        // bob.
        BlogProjectTopicModel changed = MicroblogBusinessTest.background(() -> SquareData.detailsData(project.getTopicId()));
        assertEquals("spans the river", changed.getTopicDescription());
        assertEquals(Arrays.asList("u-carol"), changed.getBlogAccount());

        HashMap<String, String> deleted = MicroblogBusinessTest.background(() -> SquareData.deleteProject(project.getTopicId()));
        // deleteProject reports its outcome under "s": "1" when a project was deleted.
        assertEquals("1", deleted.get("s"));
        // After deletion, detailsData returns null, and a second delete reports "0".
        assertNull(MicroblogBusinessTest.background(() -> SquareData.detailsData(project.getTopicId())));
        assertEquals("0", MicroblogBusinessTest.background(() -> SquareData.deleteProject(project.getTopicId())).get("s"));
    }
}
