package com.igexin.push.core.b;

class t extends com.igexin.push.b.d {
    final g b;
    final String a;

    t(g owner, String value) {
        this.b = owner;
        this.a = value;
    }

    @Override
    public void a() {
        // Same as p except that it writes slot 22.
        g.access$5700(g.a(), c_3, 22, g.access$8600(this.b, this.a));
    }
}
