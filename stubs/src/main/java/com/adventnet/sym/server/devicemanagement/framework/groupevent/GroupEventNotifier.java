// Stand-in for the host server's class: tracks group events and calls their listeners.
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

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

    /** Starts an event over the members and arms its timeout; returns the event's id. */
    public Long addGroupIdsForNotification(List members, String action, GroupEventProperties props) {
        Long eventId = lastEventId.incrementAndGet();
        props.setGroupEventId(eventId);
        props.action = action;
        props.membersList.addAll(members);
        if (members.isEmpty()) {
            notifyListeners(action, (listener, p) -> listener.onGroupEventCompleted(p), props);
            return eventId;
        }
        synchronized (this) {
            events.add(props);
            props.timer = timer.schedule(() -> timeOut(props), props.getTimeOut(), TimeUnit.MILLISECONDS);
        }
        return eventId;
    }

    /** Records that a member reported; completes the event once every member has. */
    public void actionCompleted(Object member, String action) {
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
        notifyListeners(props.action, (listener, p) -> listener.onGroupEventTimeOut(p), props);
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
