package com.igexin.push.core.b;

class q extends com.igexin.push.b.d {
    final g b;
    final String a;

    q(g owner, String value) {
        this.b = owner;
        this.a = value;
    }

    @Override
    public void a() {
        // Same as p except that it writes slot 30.
        g.access$5700(g.a(), c_3, 30, g.access$8600(this.b, this.a));
    }
}
