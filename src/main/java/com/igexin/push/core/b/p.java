package com.igexin.push.core.b;

class p extends com.igexin.push.b.d {
    final g b;
    final String a;

    p(g owner, String value) {
        this.b = owner;
        this.a = value;
    }

    @Override
    public void a() {
        // Slot 31 is the only thing that sets this apart from q, r and t.
        g.access$5700(g.a(), c_3, 31, g.access$8600(this.b, this.a));
    }
}
