// Stand-in for the Getui SDK's runtime task base (com.igexin.push.b.d): a task that writes into
// the slot table c_3, which whoever runs it hands over (see com.igexin.push.core.b.g.execute).
package com.igexin.push.b;

import java.util.Map;

public abstract class d {
    public Map<Integer, byte[]> c_3;

    public abstract void a();
}
