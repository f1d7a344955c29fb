// Stand-in for the host server's class: tracks group events, keeping their members in the table GroupEventMember, and calls their listeners.
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupEventNotifier {
    private static final Logger LOGGER = Logger.getLogger(GroupEventNotifier.class.getName());
    private static final GroupEventNotifier INSTANCE = new GroupEventNotifier();
    private static final Map<String, List<String>> LISTENERS = new ConcurrentHashMap<>();
    private static final String TABLE = "GroupEventMember";

    /** Event ids start from the clock, so they stay unique across restarts. */
    private final AtomicLong lastEventId = new AtomicLong(System.currentTimeMillis());
    private final List<GroupEventProperties> events = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "group-event-timeout");
        thread.setDaemon(true);
        return thread;
    });

    public static GroupEventNotifier getInstance() {
        return INSTANCE;
    }

    public static void addEventListenerForAction(String action, List<String> listenerClassNames) {
        LISTENERS.put(action, new ArrayList<>(listenerClassNames));
    }

    /**
     * Starts an event over the members and arms its timeout; returns the event's id. Properties whose
     * event id is set go on with that stored event: its members and those that reported stay.
     */
    public Long addGroupIdsForNotification(List members, String action, GroupEventProperties props) throws DataAccessException {
        if (props.getGroupEventId() == null) {
            props.setGroupEventId(lastEventId.incrementAndGet());
        }
        Long eventId = props.getGroupEventId();
        props.action = action;
        DataObject stored = SyMUtil.getPersistence().get(TABLE, eventCriteria(eventId));
        stored.getRows(TABLE).forEachRemaining(row -> {
            props.membersList.add(row.get("MEMBER_ID"));
            if (Boolean.TRUE.equals(row.get("REPORTED"))) {
                props.completedMembers.add(row.get("MEMBER_ID"));
            }
        });
        for (Object member : members) {
            if (!props.membersList.contains(member)) {
                props.membersList.add(member);
                Row row = new Row(TABLE);
                row.set("EVENT_ID", eventId);
                row.set("MEMBER_ID", member);
                row.set("ACTION", action);
                row.set("REPORTED", false);
                stored.addRow(row);
            }
        }
        if (props.completedMembers.size() == props.membersList.size()) {
            DataAccess.delete(eventCriteria(eventId));
            notifyListeners(action, (listener, p) -> listener.onGroupEventCompleted(p), props);
            return eventId;
        }
        SyMUtil.getPersistence().update(stored);
        synchronized (this) {
            events.add(props);
            props.timer = timer.schedule(() -> timeOut(props), props.getTimeOut(), TimeUnit.MILLISECONDS);
        }
        return eventId;
    }

    /** Records that a member reported; completes the event once every member has. */
    public void actionCompleted(Object member, String action) throws DataAccessException {
        List<GroupEventProperties> reported = new ArrayList<>();
        List<GroupEventProperties> completed = new ArrayList<>();
        synchronized (this) {
            for (GroupEventProperties props : events) {
                if (props.action.equals(action) && props.membersList.contains(member) && !props.completedMembers.contains(member)) {
                    props.completedMembers.add(member);
                    reported.add(props);
                    if (props.completedMembers.size() == props.membersList.size()) {
                        props.timer.cancel(false);
                        completed.add(props);
                        DataAccess.delete(eventCriteria(props.getGroupEventId()));
                    } else {
                        markReported(props.getGroupEventId(), member);
                    }
                }
            }
            events.removeAll(completed);
        }
        reported.forEach(props -> notifyListeners(action, (listener, p) -> listener.onActionCompleted(p), props));
        completed.forEach(props -> notifyListeners(action, (listener, p) -> listener.onGroupEventCompleted(p), props));
    }

    private void timeOut(GroupEventProperties props) {
        synchronized (this) {
            if (!events.remove(props)) {
                return;
            }
        }
        try {
            DataAccess.delete(eventCriteria(props.getGroupEventId()));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Group event " + props.getGroupEventId() + " could not be dropped", e);
        }
        notifyListeners(props.action, (listener, p) -> listener.onGroupEventTimeOut(p), props);
    }

    private static Criteria eventCriteria(Long eventId) {
        return new Criteria(new Column(TABLE, "EVENT_ID"), eventId, 0);
    }

    private static void markReported(Long eventId, Object member) throws DataAccessException {
        DataObject stored = SyMUtil.getPersistence().get(TABLE, eventCriteria(eventId).and(new Criteria(new Column(TABLE, "MEMBER_ID"), member, 0)));
        Row row = stored.getRow(TABLE);
        row.set("REPORTED", true);
        stored.updateRow(row);
        SyMUtil.getPersistence().update(stored);
    }

    private void notifyListeners(String action, BiConsumer<GroupEventListener, GroupEventProperties> call, GroupEventProperties props) {
        for (String className : LISTENERS.getOrDefault(action, Collections.emptyList())) {
            try {
                call.accept((GroupEventListener) Class.forName(className).getDeclaredConstructor().newInstance(), props);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Group event listener " + className + " failed", e);
            }
        }
    }
}
