package app.audio;

import android.graphics.Typeface;

import h.s;

import java.util.concurrent.atomic.AtomicReference;

public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public PostedTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // kind selects the job: 0 reports an exception message, 1 delivers a PCM chunk, and any
        // other value delivers a Typeface.
        switch (kind) {
            case 0:
                ((p0.g_2) this.target).a(((Exception) this.payload).getMessage());
                return;
            case 1:
                p0.g_2 sink = (p0.g_2) this.target;
                byte[] pcm = (byte[]) this.payload;
                N.b_2 stream = sink.b;
                // Solo se entrega si el destino sigue activo y es el actual.
                if (!sink.a.get() && ((AtomicReference) stream.f).get() == sink) {
                    p0.h_2 sender = (p0.h_2) stream.h;
                    sender.a.r(sender.b, sender.c.a(pcm));
                    return;
                }
                return;
            default:
                ((s) this.target).b((Typeface) this.payload);
                return;
        }
    }
}
