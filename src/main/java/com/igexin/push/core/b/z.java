package com.igexin.push.core.b;

import com.igexin.push.util.EncryptUtils;

class z extends com.igexin.push.b.d {
    final g a;

    z(g owner) {
        this.a = owner;
    }

    @Override
    public void a() {
        // Slot 1 is encrypted here with EncryptUtils, not through access$8600 as in x.
        g.access$5700(g.a(), c_3, 1,
                EncryptUtils.getBytesEncrypted(String.valueOf(com.igexin.push.core.g.q_2).getBytes()));
        g.access$5700(g.a(), c_3, 20, g.access$8600(this.a, com.igexin.push.core.g.r));
        com.igexin.push.util.e.a();
    }
}
