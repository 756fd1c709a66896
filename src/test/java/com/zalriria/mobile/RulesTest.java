/*
 * Pins down the rules the screens rest on by calling them directly rather than through a screen.
 * Row is a minimal item that only reports whether it is a header, enough for VectorAdapter to work
 * out header positions and pinned states without real layouts. RoadDetails and
 * IncidentActivity.List are fed JSON strings straight to refresh, so their results can be checked
 * without any download.
 */
package com.zalriria.mobile;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** The rules the screens rest on: colours, icons, section headers, near rows and refreshes. */
public class RulesTest extends AppTestBase {

    @Test
    public void speedColoursRoundClampAndSurviveAZeroLimit() {
        // 30 of 60 mph is the fraction 0.5, so both calls match; 0.455 and 0.46 share a colour
        // while 0.0 and 0.04 do not.
        assertEquals(Util.getSpeedColor(0.5f), Util.getMphColor(30, 60));
        assertEquals(Util.getSpeedColor(0.46f), Util.getSpeedColor(0.455f));
        assertNotEquals(Util.getSpeedColor(0.0f), Util.getSpeedColor(0.04f));
        // Fractions are clamped: -2 gives the colour of 0 and 3 that of 1. A limit of 0 gives the
        // colour of 1 for 40 mph and of 0 for 0 mph.
        assertEquals(Util.getSpeedColor(0.0f), Util.getSpeedColor(-2.0f));
        assertEquals(Util.getSpeedColor(1.0f), Util.getSpeedColor(3.0f));
        assertEquals(Util.getSpeedColor(1.0f), Util.getMphColor(40, 0));
        assertEquals(Util.getSpeedColor(0.0f), Util.getMphColor(0, 0));
        // A speed of 0 is shown as N/A rather than 0.
        assertEquals("N/A", Util.getMphText(0));
        assertEquals("5", Util.getMphText(5));
    }

    @Test
    public void incidentIconsFollowTheSeverityThresholds() {
        // Severity below 50 is minor, 50 to 99 moderate, 100 and up severe.
        assertEquals(R.drawable.ic_incident_minor, Util.getIncidentIcon(49));
        assertEquals(R.drawable.ic_incident_moderate, Util.getIncidentIcon(50));
        assertEquals(R.drawable.ic_incident_moderate, Util.getIncidentIcon(99));
        assertEquals(R.drawable.ic_incident_severe, Util.getIncidentIcon(100));
    }

    private static class Row extends VectorAdapterItem {
        private final boolean mbHeader;

        Row(boolean bHeader) {
            mbHeader = bHeader;
        }

        @Override
        public View getView(LayoutInflater inflater, View view, ViewGroup parent) {
            // Reuses the view passed in and otherwise makes a bare TextView, so the adapter can
            // build rows without inflating layouts.
            return view != null ? view : new TextView(parent.getContext());
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public boolean isHeader() {
            return mbHeader;
        }
    }

    @Test
    public void headerPositionsAndPinnedStatesFollowTheSections() {
        Vector<VectorAdapterItem> items = new Vector<>();
        // Headers at 1 and 4 split the six rows into one leading headerless row and two sections.
        boolean[] headers = { false, true, false, false, true, false };
        for (boolean bHeader : headers)
            items.add(new Row(bHeader));
        VectorAdapter adapter = new VectorAdapter(new PinnedHeaderListView(RuntimeEnvironment.getApplication(), null),
            items, 1, LayoutInflater.from(RuntimeEnvironment.getApplication()));
        // Each row records the position of the header above it, -1 before the first; the pinned
        // header is gone above the first header, visible on headers and inner rows, and pushed up
        // on the last row of each section, here 3 and 5.
        int[] positions = { -1, 1, 1, 1, 4, 4 };
        PinnedHeaderListView.Adapter.State[] states = { PinnedHeaderListView.Adapter.State.PINNED_HEADER_GONE,
            PinnedHeaderListView.Adapter.State.PINNED_HEADER_VISIBLE, PinnedHeaderListView.Adapter.State.PINNED_HEADER_VISIBLE,
            PinnedHeaderListView.Adapter.State.PINNED_HEADER_PUSHED_UP, PinnedHeaderListView.Adapter.State.PINNED_HEADER_VISIBLE,
            PinnedHeaderListView.Adapter.State.PINNED_HEADER_PUSHED_UP };
        for (int i = 0; i < items.size(); i++) {
            assertEquals(positions[i], items.get(i).miHeaderPosition);
            assertEquals(states[i], adapter.getPinnedHeaderState(i));
        }
        // Position -1 has no pinned header.
        assertEquals(PinnedHeaderListView.Adapter.State.PINNED_HEADER_GONE, adapter.getPinnedHeaderState(-1));
        assertNotNull(adapter.getPinnedHeaderView());
    }

    /**
     * Two sections of 3 and 4 items give 2 headers plus 7 rows, 9 in all.
     */
    private static final String ROAD = "{time:'1:00 PM', nearSectionIndex:1, nearItemIndex:2, sections:["
        + "{name:'First', items:[{type:'speed', name:'a'}, {type:'incident', name:'b'}, {type:'camera'}]},"
        + "{name:'Second', items:[{type:'speed'}, {type:'speed'}, {type:''}, {type:'speed'}]}]}";

    @Test
    public void roadOpensAtTheNearRowOrAtTheNamedSection() {
        RoadDetails details = new RoadDetails(null);
        details.refresh(ROAD);
        // Section 1 has its header at 4 and rows 5 to 8, so item 2 sits at 7 and the near index is
        // the row above it, 6.
        assertEquals(9, details.size());
        assertEquals(6, details.getNearIndex());

        // A named section, matched regardless of case, opens at its header, position 4.
        details.setSection("SECOND");
        details.refresh(ROAD);
        assertEquals(4, details.getNearIndex());

        details.setSection(null);
        // An item index past the end of its section falls back to 0.
        details.refresh(ROAD.replace("nearItemIndex:2", "nearItemIndex:9"));
        assertEquals(0, details.getNearIndex());
    }

    @Test
    public void incidentRefreshKeepsRowsWithoutNewsAndSaysNoInfoWithoutAny() {
        Intent intent = new Intent().putExtra(IncidentActivity.EXTRA_ID, 103)
            .putExtra(IncidentActivity.EXTRA_NAME, "Road closed").putExtra(IncidentActivity.EXTRA_LOCATION, "Lake Blvd")
            .putExtra(IncidentActivity.EXTRA_TIME, "2:00 PM").putExtra(IncidentActivity.EXTRA_SEVERITY, 120);
        IncidentActivity activity = start(IncidentActivity.class, intent);
        // The list settles at two rows, the first reading No further information.
        waitFor(() -> activity.getListView().getAdapter().getCount() == 2);
        assertEquals("No further information.", ((TextView) activity.getListView().getAdapter()
            .getView(0, null, activity.getListView())).getText().toString());

        // List is an inner class, so it is built on the activity; refresh returns true only when
        // it brings details.
        IncidentActivity.List list = activity.new List();
        assertTrue(list.refresh("{time:'1', items:[{detail:'a'}, {detail:'b'}]}"));
        assertEquals(3, list.size());
        // Empty text or an empty items list returns false and keeps the three rows, yet the time
        // of the last parsed reply is still taken.
        assertFalse(list.refresh(""));
        assertFalse(list.refresh("{time:'2', items:[]}"));
        assertEquals(3, list.size());
        assertEquals("2", list.getTime());
    }
}
