/*
 * Two tests. The first caches four activities for a session, the second of them already accepted,
 * and walks next and previous through the service. The second works on the cache alone: a page of
 * view results that fills the requested size, and a chained activity that comes back in a later
 * page after being accepted.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialView;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Working through a view's activities one after another: the next and the previous activity of
 * the session's cached list that is not accepted yet.
 */
class SequentialActivityCacheServiceTest {

    /**
     * The process id is the activity id prefixed with "p_", which is the pair the service is asked
     * about below.
     */
    private static SequentialActivity activity(String id, boolean accepted) {
        SequentialActivity activity = new SequentialActivity("p_" + id, id);
        activity.setAccepted(accepted);
        return activity;
    }

    @Test
    void nextAndPreviousSkipTheAcceptedActivitiesOfTheSession() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                SequentialActivityCache.class, SequentialActivityCacheService.class)) {
            List<SequentialActivity> activities = new ArrayList<>(List.of(activity("a", false), activity("b", true),
                    activity("c", false), activity("d", false)));
            context.getBean(SequentialActivityCache.class).cache("session", 0, 10, new SequentialView(1L, null, new AdvanceVariableForm[0]), activities);
            SequentialActivityCacheService service = context.getBean(SequentialActivityCacheService.class);

            // From a, the accepted b is skipped, so next gives c.
            assertEquals("c", service.next("session", "p_a", "a").get().getActivityId());
            // Stepping back from c skips b the same way and lands on a.
            assertEquals("a", service.previous("session", "p_c", "c").get().getActivityId());
            // Asking from an accepted activity still works: previous of b is a.
            assertEquals("a", service.previous("session", "p_b", "b").get().getActivityId());
            // d is the last of the list, so nothing follows it.
            assertFalse(service.next("session", "p_d", "d").isPresent());
            // A session with nothing cached gives no next activity at all.
            assertFalse(service.next("other", "p_a", "a").isPresent());
        }
    }

    @Test
    void aFullPageStaysOpenForMoreAndAChainedActivityBackInViewIsNotCountedGone() {
        SequentialActivityCache cache = new SequentialActivityCache();
        SequentialView view = new SequentialView(1L, null, new AdvanceVariableForm[0]);
        List<AdvanceSearchResult> rows = new ArrayList<>();
        for (String id : List.of("a", "b", "")) {
            AdvanceSearchResult row = new AdvanceSearchResult();
            row.setProcessId("p_" + id);
            row.setActivityId(id);
            rows.add(row);
        }
        // Three rows arrive for a page of size three, one of them with empty ids. Because the page
        // is full, more may follow, and the last page is not marked loaded.
        cache.cacheViewResults("page", view, 0, 3, rows);
        assertFalse(cache.isLastPageLoaded("page"));

        SequentialActivity first = activity("a", false);
        first.setNextActivity(activity("b", false));
        // b is reachable only as the next activity chained behind a, and not as an entry of the
        // list.
        cache.cache("chain", 0, 10, view, new ArrayList<>(List.of(first, activity("c", false))));
        cache.markActivityAccepted("p_a", "a");
        cache.markActivityAccepted("p_b", "b");
        // The next page brings b back into view. As the test's name states, b is then not counted
        // as gone, so the expected start index is 2, the length of the first list cached for the
        // session.
        cache.cacheNextPage("chain", new ArrayList<>(List.of(new SequentialActivity("p_b", "b"))), false);
        assertEquals(2, cache.findNextPageStartIndex("chain").get());
    }
}
