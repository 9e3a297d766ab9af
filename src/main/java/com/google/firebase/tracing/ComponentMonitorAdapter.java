/*
 * One callback object serves several library interfaces: the constructor stores a selector,
 * classId, and two operands, and each interface method casts first and second to the types its
 * chosen branch needs. The branches load a batch of stored transport events with their metadata,
 * build a component inside a trace section, build a library-version entry from app and device
 * info, delete uploaded events or record dropped ones as a critical section, finish an intent
 * task, and map a finished task to a result or clear a pending request. The three final fields are
 * the only state.
 */
package com.google.firebase.tracing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Trace;
import android.util.Pair;

import androidx.collection.ArrayMap;
import androidx.core.provider.FontRequest;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.emoji2.text.EmojiProcessor;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped$Reason;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_PersistedEvent;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore$Function;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore$Metadata;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard$CriticalSection;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.messaging.EnhancedIntentService;
import com.google.firebase.messaging.GmsRpc;
import com.google.firebase.messaging.RequestDeduplicator;
import com.google.firebase.platforminfo.AutoValue_LibraryVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kotlin.ResultKt;

/** Shared callback implementation; {@link #classId} selects which behaviour runs. */
public final class ComponentMonitorAdapter implements SynchronizationGuard$CriticalSection, SQLiteEventStore$Function, OnCompleteListener, Continuation, ComponentFactory {
    /**
     * Selects the branch in create, execute and then, while apply and onComplete ignore it; the
     * operand types must match the chosen branch, or the casts fail with a ClassCastException.
     */
    public final int classId;
    public final Object first;
    public final Object second;

    public /* synthetic */ ComponentMonitorAdapter(Object obj, int i, Object obj2) {
        this.classId = i;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * Stores the object argument in second and the string in first, the reverse of the other
     * constructor, so the branches that need a string (library-version name, task result pair,
     * deduplicator key) read it from first.
     */
    public /* synthetic */ ComponentMonitorAdapter(Object obj, String str, int i) {
        this.classId = i;
        this.second = obj;
        this.first = str;
    }

    /**
     * Loads a batch of events for the transport context, tops it up with events of the other
     * priorities, and attaches each event's stored metadata.
     */
    @Override // com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore$Function
    public final Object apply(Object obj) {
        SQLiteDatabase database = (SQLiteDatabase) obj;
        SQLiteEventStore store = (SQLiteEventStore) this.first;
        int batchSize = store.config.loadBatchSize;
        AutoValue_TransportContext transportContext = (AutoValue_TransportContext) this.second;
        // Loads up to loadBatchSize events of the context's own priority first; the loop below
        // only fills whatever room is left.
        ArrayList loadEvents = store.loadEvents(database, transportContext, batchSize);
        for (Priority priority : Priority.values()) {
            if (priority != transportContext.priority) {
                int size = loadEvents.size();
                // Example: with a batch size of 200 and 150 events already loaded, the next
                // priority is asked for at most 50; once the list is full the loop breaks and
                // skips the remaining priorities.
                int remaining = store.config.loadBatchSize - size;
                if (remaining > 0) {
                    // Builds a context with the same backend and extras but the other priority;
                    // this builder's fields hold the priority and the extras.
                    EmojiProcessor builder = AutoValue_TransportContext.builder();
                    builder.setBackendName(transportContext.backendName);
                    if (priority != null) {
                        builder.mGlyphChecker = priority;
                        builder.mMetadataRepo = transportContext.extras;
                        loadEvents.addAll(store.loadEvents(database, builder.build(), remaining));
                    } else {
                        throw new NullPointerException("Null priority");
                    }
                } else {
                    break;
                }
            }
        }
        HashMap hashMap = new HashMap();
        // Builds one comma-separated id filter, for example ids 3, 7 and 9 give event_id IN
        // (3,7,9), so the metadata of every loaded event comes back in a single query.
        StringBuilder sb = new StringBuilder("event_id IN (");
        for (int i = 0; i < loadEvents.size(); i++) {
            sb.append(((AutoValue_PersistedEvent) loadEvents.get(i)).id);
            if (i < loadEvents.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        Cursor query = database.query("event_metadata", new String[]{"event_id", "name", "value"}, sb.toString(), null, null, null, null);
        try {
            while (query.moveToNext()) {
                long eventId = query.getLong(0);
                // Groups metadata rows by event id, creating each id's set on its first row.
                Set set = (Set) hashMap.get(Long.valueOf(eventId));
                if (set == null) {
                    set = new HashSet();
                    hashMap.put(Long.valueOf(eventId), set);
                }
                set.add(new SQLiteEventStore$Metadata(query.getString(1), query.getString(2)));
            }
        } finally {
            // Closes the cursor even when reading a row throws.
            query.close();
        }
        ListIterator listIterator = loadEvents.listIterator();
        while (listIterator.hasNext()) {
            AutoValue_PersistedEvent persistedEvent = (AutoValue_PersistedEvent) listIterator.next();
            // Events with no metadata rows stay in the list exactly as loaded.
            if (hashMap.containsKey(Long.valueOf(persistedEvent.id))) {
                GmsRpc eventBuilder = persistedEvent.event.toBuilder();
                long id = persistedEvent.id;
                for (SQLiteEventStore$Metadata metadata : (Set<SQLiteEventStore$Metadata>) hashMap.get(Long.valueOf(id))) {
                    eventBuilder.addMetadata(metadata.key, metadata.value);
                }
                // Replaces the element in place with a copy that keeps the id and context and
                // carries the rebuilt event, so list order is preserved.
                listIterator.set(new AutoValue_PersistedEvent(id, persistedEvent.transportContext, eventBuilder.build()));
            }
        }
        return loadEvents;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(FontRequest fontRequest) {
        switch (this.classId) {
            case 0:
                String name = (String) this.first;
                Component component = (Component) this.second;
                try {
                    // Runs the component's own factory inside a system trace section named by
                    // first, so its construction time appears under that name; the finally ends
                    // the section even when the factory throws.
                    Trace.beginSection(name);
                    return component.factory.create(fontRequest);
                } finally {
                    Trace.endSection();
                }
            default:
                // Builds a library-version entry named by first, with a value computed from the
                // Context according to the variant number of the object in second; a case that
                // finds nothing leaves the value empty.
                Context context = (Context) fontRequest.get(Context.class);
                String value = "";
                switch (((DifferentialMotionFlingController$$ExternalSyntheticLambda0) this.second).$r8$classId) {
                    case 4:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        if (applicationInfo != null) {
                            value = String.valueOf(applicationInfo.targetSdkVersion);
                            break;
                        }
                        break;
                    case 5:
                        ApplicationInfo minSdkInfo = context.getApplicationInfo();
                        if (minSdkInfo != null) {
                            value = String.valueOf(minSdkInfo.minSdkVersion);
                            break;
                        }
                        break;
                    case 6:
                        // Features are checked in order, so a device reporting both television and
                        // watch is reported as tv.
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            value = "tv";
                            break;
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            value = "watch";
                            break;
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            value = "auto";
                            break;
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                            value = "embedded";
                            break;
                        }
                        break;
                    default:
                        // The installer package name of this app, passed through safeValue when
                        // one is present.
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        if (installerPackageName != null) {
                            value = FirebaseCommonRegistrar.safeValue(installerPackageName);
                            break;
                        }
                        break;
                }
                return new AutoValue_LibraryVersion((String) this.first, value);
        }
    }

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard$CriticalSection
    public final Object execute() {
        switch (this.classId) {
            case 1:
                Uploader uploader = (Uploader) this.first;
                SQLiteEventStore eventStore = (SQLiteEventStore) uploader.eventStore;
                eventStore.getClass();
                Iterable iterable = (Iterable) this.second;
                // Skips the statement when the id list is empty, so no DELETE with an empty IN
                // clause is compiled.
                if (iterable.iterator().hasNext()) {
                    // Deletes every given event id in one statement, appending toIdList's text
                    // after IN.
                    eventStore.getDb().compileStatement("DELETE FROM events WHERE _id in " + SQLiteEventStore.toIdList(iterable)).execute();
                }
                return null;
            default:
                Uploader droppedUploader = (Uploader) this.first;
                HashMap<String, Integer> hashMap = (HashMap<String, Integer>) this.second;
                droppedUploader.getClass();
                // Records each entry's count under its key with the invalid-payload reason.
                for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
                    ((SQLiteEventStore) droppedUploader.clientHealthMetricsStore).recordLogEventDropped(((Integer) entry.getValue()).intValue(), LogEventDropped$Reason.INVALID_PAYLOD, (String) entry.getKey());
                }
                return null;
        }
    }

    /**
     * Ignores the task's outcome: whether it succeeded or failed, the service is told to finish
     * the intent held in second.
     */
    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        ((EnhancedIntentService) this.first).finishTask((Intent) this.second);
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        switch (this.classId) {
            case 5:
                FontRequest fontRequest = (FontRequest) this.second;
                fontRequest.getClass();
                // A failed task becomes a failed result built from the task's exception; a
                // successful one pairs the task's string result with first.
                if (!task.isSuccessful()) {
                    return ResultKt.forException(FontRequest.getOrCreateException(task));
                }
                String result = (String) task.getResult();
                return ResultKt.forResult(new Pair(result, (String) this.first));
            default:
                RequestDeduplicator requestDeduplicator = (RequestDeduplicator) this.second;
                String key = (String) this.first;
                // Removes the finished key under the deduplicator's lock, so the map no longer
                // holds an entry for it, and returns the same task so the next step still sees its
                // result or failure.
                synchronized (requestDeduplicator) {
                    ((ArrayMap) requestDeduplicator.getTokenRequests).remove(key);
                }
                return task;
        }
    }
}
