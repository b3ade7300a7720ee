/*
 * One two-argument function class whose caseIndex picks among four behaviours, with payload as the
 * captured value. Case 0 passes the payload plugin, a list and a coroutine scope to a static
 * plugin method. Case 1 is a fold step that checks each element of an emitting coroutine's context
 * against the collector's context. Cases 2 and 3 search a CharSequence from a start index for any
 * payload char or any payload string, and return the hit as an (index, length) pair, or null when
 * there is no hit.
 */
package unnamed;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

import java.util.Iterator;
import java.util.List;

public final class SwitchedFunction implements Function2 {
    public final int caseIndex;
    public final Object payload;

    public SwitchedFunction(int i, Object obj) {
        this.caseIndex = i;
        this.payload = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.caseIndex;
        Object obj3 = this.payload;
        Object obj4 = null;
        switch (i) {
            case 0:
                return FlutterWebRTCPlugin.a((FlutterWebRTCPlugin) obj3, (List) obj, (CoroutineScope) obj2);
            case 1:
                FlowCollectorImpl flowCollectorImpl = (FlowCollectorImpl) obj3;
                // In case 1, obj is the running count and obj2 the context element being checked;
                // the return value is the new count.
                int intValue = ((Integer) obj).intValue();
                CoroutineContextElement coroutineContextElement = (CoroutineContextElement) obj2;
                CoroutineContextKey key = coroutineContextElement.getKey();
                CoroutineContextElement current = flowCollectorImpl.collectContext.get(key);
                // A non-Job element must be the very same instance in the collect context. If it
                // is not, Integer.MIN_VALUE is returned as the count.
                if (key != JobKey.KEY) {
                    return coroutineContextElement != current ? Integer.MIN_VALUE : Integer.valueOf(intValue + 1);
                }
                // job is the collector's Job and job2 the emitter's Job.
                Job job = (Job) current;
                Job job2 = (Job) coroutineContextElement;
                // Walk up through scope coroutines to the nearest job that is not one
                while (true) {
                    if (job2 == null) {
                        job2 = null;
                        break;
                    } else if (job2 == job || !(job2 instanceof ScopeCoroutine)) {
                        break;
                    } else {
                        // A scope coroutine's parent comes from its parent handle, and a missing
                        // handle ends the walk with null.
                        JobHandle jobHandle = (JobHandle) CoroutineDebugRegistry.parentHandle.get((ScopeCoroutine) job2);
                        if (jobHandle != null) {
                            job2 = jobHandle.getParent();
                        } else {
                            job2 = null;
                        }
                    }
                }
                // Emission is accepted only when the walk reaches the collector's own Job. When
                // both sides are null, it is accepted without adding to the count.
                if (job2 == job) {
                    return Integer.valueOf(job != null ? intValue + 1 : intValue);
                }
                // Any other Job means the emission came from a different coroutine, so it is
                // rejected.
                throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + job2 + ", expected child of " + job + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
            case 2:
                char[] cArr = (char[]) obj3;
                CharSequence charSequence = (CharSequence) obj;
                int intValue2 = ((Integer) obj2).intValue();
                charSequence.getClass();
                // Case 2 treats a non-negative indexOfAny result as a hit and reports it with
                // length 1; a miss gives null.
                int index = StringUtils.indexOfAny(charSequence, cArr, intValue2);
                if (index >= 0) {
                    obj4 = new KeyValuePair(Integer.valueOf(index), 1);
                }
                return obj4;
            default:
                List list = (List) obj3;
                CharSequence charSequence2 = (CharSequence) obj;
                int intValue3 = ((Integer) obj2).intValue();
                charSequence2.getClass();
                KeyValuePair keyValuePair = null;
                // A list holding one string takes the direct indexOf path instead of the
                // position-by-position scan.
                if (list.size() == 1) {
                    String str = (String) CollectionUtils.single(list);
                    int matchIndex = StringUtils.indexOf(charSequence2, str, intValue3, 4);
                    if (matchIndex >= 0) {
                        keyValuePair = new KeyValuePair(Integer.valueOf(matchIndex), str);
                    }
                } else {
                    // The start is clamped to 0 and positions run up to and including the text
                    // length, so an empty pattern can match at the very end.
                    IntProgression intRange = new IntProgression(intValue3 = intValue3 < 0 ? 0 : intValue3, charSequence2.length(), 1);
                    // Plain Strings use String.regionMatches, and other CharSequences go through
                    // the StringUtils helper with the same offsets.
                    boolean z = charSequence2 instanceof String;
                    int i2 = intRange.last;
                    if (z) {
                        // At each position the patterns are tried in list order, and the first
                        // match wins rather than the longest. With ["a", "ab"] on "xab" from 0,
                        // position 0 misses and position 1 returns "a".
                        if (intValue3 <= i2) {
                            while (true) {
                                Iterator it = list.iterator();
                                Object match;
                                while (true) {
                                    if (!it.hasNext()) {
                                        match = null;
                                        break;
                                    }
                                    Object next = it.next();
                                    String str2 = (String) next;
                                    // Compares the whole pattern against the text from the current
                                    // position; a pattern that would run past the end of the text
                                    // simply fails.
                                    if (str2.regionMatches(0, (String) charSequence2, intValue3, str2.length())) {
                                        match = next;
                                        break;
                                    }
                                }
                                String str3 = (String) match;
                                if (str3 != null) {
                                    keyValuePair = new KeyValuePair(Integer.valueOf(intValue3), str3);
                                    break;
                                } else if (intValue3 != i2) {
                                    intValue3++;
                                } else {
                                    break;
                                }
                            }
                        }
                    } else if (intValue3 <= i2) {
                        while (true) {
                            Iterator it2 = list.iterator();
                            Object match2;
                            while (true) {
                                if (!it2.hasNext()) {
                                    match2 = null;
                                    break;
                                }
                                Object next2 = it2.next();
                                String str4 = (String) next2;
                                if (StringUtils.regionMatches(str4, charSequence2, intValue3, str4.length(), false)) {
                                    match2 = next2;
                                    break;
                                }
                            }
                            String str5 = (String) match2;
                            if (str5 != null) {
                                keyValuePair = new KeyValuePair(Integer.valueOf(intValue3), str5);
                                break;
                            } else if (intValue3 != i2) {
                                intValue3++;
                            } else {
                                break;
                            }
                        }
                    }
                }
                if (keyValuePair != null) {
                    // The matched string is replaced by its length, so the result is (index,
                    // length). For example, ["lo", "el"] on "hello" from 0 gives (1, 2).
                    obj4 = new KeyValuePair(keyValuePair.first, Integer.valueOf(((String) keyValuePair.second).length()));
                }
                return obj4;
        }
    }
}
