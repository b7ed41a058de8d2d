package com.BriteTor.Ta;

/** One poll answer: Message 10 after the view byte: BYTE redraw, DWORD elapse time, WORD n + n answer bytes, W user ID. */
public class TFXPollData {
    private final long elapseTime;
    private final byte[] answers;
    private final String userID;

    public TFXPollData(long elapseTime, byte[] answers, String userID) {
        this.elapseTime = elapseTime;
        this.answers = answers;
        this.userID = userID;
    }

    public static TFXPollData create(TPacket p) {
        p.readByte();
        long elapse = p.readDWORD();
        byte[] answers = new byte[p.readWORD()];
        p.Read(answers, answers.length);
        return new TFXPollData(elapse, answers, p.ReadW());
    }

    public long elapseTime() { return elapseTime; }
    public byte[] answers() { return answers; }
    public String userID() { return userID; }
}
