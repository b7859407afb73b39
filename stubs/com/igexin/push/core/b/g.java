// Stand-in for the Getui SDK's runtime store (com.igexin.push.core.b.g): numbered runtime slots,
// kept in memory. The tasks of this package (p, q, r, t, x, z) write them: through access$5700
// values already encrypted (access$8600 encrypts text with EncryptUtils), through access$5100 raw
// text. getSlots() / getSlot() read them back.
package com.igexin.push.core.b;

import com.igexin.push.b.d;
import com.igexin.push.util.EncryptUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class g {
    private static final g instance = new g();

    private final Map<Integer, byte[]> slots = new TreeMap<>();
    private long lastSaved;

    private g() {
    }

    public static g a() {
        return instance;
    }

    /** Runs task against the slot table. */
    public void execute(d task) {
        synchronized (slots) {
            task.c_3 = slots;
            try {
                task.a();
            } finally {
                task.c_3 = null;
            }
        }
    }

    /** Saves the runtime state of com.igexin.push.core.g (slots 1, 2 and 20). */
    public void saveRuntime() {
        execute(new x(this));
    }

    /** Saves the session id and client id again (slots 1 and 20). */
    public void saveRuntimeEncrypted() {
        execute(new z(this));
    }

    /** Writes value encrypted into slot 22, 23, 30 or 31. */
    public void writeSlot(int slot, String value) {
        switch (slot) {
            case 22: execute(new t(this, value)); break;
            case 23: execute(new r(this, value)); break;
            case 30: execute(new q(this, value)); break;
            case 31: execute(new p(this, value)); break;
            default: throw new IllegalArgumentException("no task writes slot " + slot);
        }
    }

    /** Marks the full runtime as saved. */
    public void f() {
        synchronized (slots) {
            lastSaved = System.currentTimeMillis();
        }
    }

    public long getLastSaved() {
        synchronized (slots) {
            return lastSaved;
        }
    }

    /** A copy of every slot, by number. */
    public Map<Integer, byte[]> getSlots() {
        synchronized (slots) {
            Map<Integer, byte[]> copy = new TreeMap<>();
            for (Map.Entry<Integer, byte[]> e : slots.entrySet()) {
                copy.put(e.getKey(), e.getValue().clone());
            }
            return copy;
        }
    }

    /** The slot's bytes, or null when it is not set. */
    public byte[] getSlot(int slot) {
        synchronized (slots) {
            byte[] v = slots.get(slot);
            return v != null ? v.clone() : null;
        }
    }

    /** The slot as text: decrypted for encrypted slots, as stored for raw ones; null when unset. */
    public String getSlotText(int slot, boolean encrypted) {
        byte[] v = getSlot(slot);
        if (v == null) {
            return null;
        }
        return new String(encrypted ? EncryptUtils.getBytesDecrypted(v) : v, StandardCharsets.UTF_8);
    }

    public void clear() {
        synchronized (slots) {
            slots.clear();
            lastSaved = 0;
        }
    }

    /** Writes raw text into a slot; null clears it. */
    static void access$5100(g owner, Map<Integer, byte[]> table, int slot, String raw) {
        put(table, slot, raw == null ? null : raw.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes bytes (already encrypted) into a slot; null clears it. */
    static void access$5700(g owner, Map<Integer, byte[]> table, int slot, byte[] value) {
        put(table, slot, value);
    }

    /** The text encrypted for a slot; null for null. */
    static byte[] access$8600(g owner, String value) {
        return value == null ? null : EncryptUtils.getBytesEncrypted(value.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(Map<Integer, byte[]> table, int slot, byte[] value) {
        if (table == null) {
            throw new IllegalStateException("the task is not running against a slot table");
        }
        if (value == null) {
            table.remove(slot);
        } else {
            table.put(slot, value.clone());
        }
    }
}
