/*
 * Builds raw meeting messages byte by byte and passes each to EventUtil.sendEvent as both GBK text
 * and raw bytes. Each test then checks the members kept in SDKApplication and the sticky events
 * posted on the default EventBus. Before each test the process state is reset and a room built
 * from Room.ME and Room.HOST is set, and member records of type 38 are usually sent first.
 * Messages about members not yet known wait in EventUtil's reissue queue until their record
 * arrives.
 */
package com.cylenor.meeting;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.sdk.event.ApplyEvent;
import com.cylenor.sdk.event.DesktopAuthorizeEvent;
import com.cylenor.sdk.event.EventUtil;
import com.cylenor.sdk.event.SystemEvent;
import com.cylenor.sdk.event.UserEvent;
import com.cylenor.sdk.event.VideoAuthorizeEvent;
import com.cylenor.sdk.jni.VideoPlay_Jni;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** EventUtil's reading of the native meeting messages. */
@RunWith(RobolectricTestRunner.class)
public class EventUtilTest {
    /**
     * Names and the text form of each message are encoded in GBK.
     */
    private static final Charset GBK = Charset.forName("GBK");
    private final EventUtil events = EventUtil.getInstance();

    @Before
    public void inAMeeting() {
        Room.freshProcess();
        SDKApplication.getInstance().room = Room.meeting(Room.ME, Room.HOST, 1);
    }

    private static String uid(int id) {
        // Zero-padded to 11 digits: uid(9) is 00000000009.
        return String.format("%011d", id);
    }

    /** A MemberOnLine (38) record: uid, 16-byte name, routerId, device, role, head block. */
    private static byte[] member(int id, String name, int routerId, int role, byte[] head) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(uid(id).getBytes(), 0, 11);
        // The name plus 16 spaces is encoded and cut to 16 bytes, so "Me" gets 14 spaces, and a
        // three-character Chinese name takes 6 GBK bytes and 10 spaces.
        byte[] padded = Arrays.copyOf((name + "                ").getBytes(GBK), 16);
        out.write(padded, 0, 16);
        // The routerId goes high byte first, and write keeps only the low 8 bits of its argument,
        // so 0x1C8 becomes 0x01, 0xC8.
        out.write(routerId >> 8);
        out.write(routerId);
        out.write(1);
        out.write(role);
        // Two header bytes, zero when there is no head picture, then always 2400 picture bytes,
        // zeros when absent, so each record is 2433 bytes.
        out.write(head == null ? 0 : 0x60);
        out.write(head == null ? 0 : 0x09);
        out.write(head == null ? new byte[2400] : head, 0, 2400);
        return out.toByteArray();
    }

    private void send(int type, byte[] data) {
        events.sendEvent(type, new String(data, GBK), data);
    }

    private void online(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first byte is the record count, then the records follow back to back.
        out.write(records.length);
        for (byte[] r : records) {
            out.write(r, 0, r.length);
        }
        send(38, out.toByteArray());
    }

    private static byte[] bytes(String ascii, int... tail) {
        byte[] head = ascii.getBytes();
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        for (int i = 0; i < tail.length; i++) {
            // Tail values are cast to byte, so each keeps only its low 8 bits.
            all[head.length + i] = (byte) tail[i];
        }
        return all;
    }

    private static <T> T sticky(Class<T> type) {
        return EventBus.getDefault().getStickyEvent(type);
    }

    private static Users user(int id) {
        return SDKApplication.getInstance().getUser(null, id, null);
    }

    @Test
    public void memberOnLineStoresEachMemberByRouterIdWithNameRoleAndHead() {
        byte[] head = new byte[2400];
        Arrays.fill(head, (byte) 77);
        online(member(Room.ME, "Me", 200, 2, head), member(Room.HOST, "主持人", 300, 1, null));
        // Members are keyed by their routerId as a string, and ME's routerId also becomes the
        // room's.
        Users me = SDKApplication.getInstance().userMap.get("200");
        assertEquals(Room.ME, me.id);
        assertEquals("Me", me.name);
        assertArrayEquals(head, me.headPicData);
        assertEquals(200, SDKApplication.getInstance().room.routerId);
        Users host = SDKApplication.getInstance().userMap.get("300");
        assertEquals("主持人", host.name);
        assertEquals(1, host.role);
        assertNull(host.headPicData);
        // The sticky UserEvent holds the last record's member.
        assertEquals(Room.HOST, sticky(UserEvent.class).user.id);
    }

    @Test
    public void authorizationUpdatesTheMemberAndTheDeskHasOneHolder() {
        online(member(Room.ME, "Me", 1, 2, null), member(Room.HOST, "Host", 2, 1, null), member(9, "Ann", 3, 2, null));
        // Type 40 is a uid, then two bytes: the first picks video (0) or desk (1), the second
        // grants (1) or revokes (0), as the checks below show.
        send(40, bytes(uid(Room.ME), 1, 1));
        assertNull("a desk for a member without speech is dropped", sticky(DesktopAuthorizeEvent.class));
        send(40, bytes(uid(Room.ME), 0, 1));
        assertEquals(2, user(Room.ME).line_state);
        assertTrue(sticky(VideoAuthorizeEvent.class).isAuthorize);
        // Ann gets the desk first and then ME; only ME must hold it afterwards.
        send(40, bytes(uid(9), 1, 1));
        send(40, bytes(uid(Room.ME), 1, 1));
        assertEquals(2, user(Room.ME).desk_state);
        assertEquals(0, user(9).desk_state);
        assertTrue(sticky(DesktopAuthorizeEvent.class).isAuthorize);
        send(40, bytes(uid(Room.ME), 1, 0));
        assertEquals(0, user(Room.ME).desk_state);
        assertFalse(sticky(DesktopAuthorizeEvent.class).isAuthorize);
    }

    @Test
    public void raisedHandsMapStatesToApplyEvents() {
        online(member(Room.ME, "Me", 1, 2, null), member(9, "Ann", 2, 2, null));
        // Pairs of hand state sent and ApplyEvent type expected: 1 and 0 swap, 3 and 2 swap, 4 and
        // 5 stay the same.
        int[][] stateToType = {{1, 0}, {0, 1}, {3, 2}, {2, 3}, {4, 4}, {5, 5}};
        for (int[] pair : stateToType) {
            // Type 42 carries one character before the uid, then the state byte.
            send(42, bytes("0" + uid(9), pair[0]));
            assertEquals(pair[1], sticky(ApplyEvent.class).type);
        }
        assertEquals(1, user(9).mic_state);
        EventBus.getDefault().removeStickyEvent(ApplyEvent.class);
        send(42, bytes("000000000000", 5));
        assertNull("the whole room is told only to members with speech", sticky(ApplyEvent.class));
        // Once own video is authorized, the same message is posted as type -5 naming ME.
        SDKApplication.getInstance().isVideoAuthorize = true;
        send(42, bytes("000000000000", 5));
        assertEquals(-5, sticky(ApplyEvent.class).type);
        assertEquals(Room.ME, sticky(ApplyEvent.class).users.id);
    }

    @Test
    public void messagesAboutMembersNotYetAnnouncedAreReplayedOnceTheyAre() {
        online(member(Room.ME, "Me", 1, 2, null));
        // Ann is not known yet, so both messages are queued and nothing is posted; her record then
        // replays them.
        send(42, bytes("0" + uid(9), 1));
        send(40, bytes(uid(9), 0, 1));
        assertEquals(2, events.messageReissueQueue.size());
        assertNull(sticky(ApplyEvent.class));
        online(member(9, "Ann", 2, 2, null));
        assertEquals(0, events.messageReissueQueue.size());
        assertEquals(0, sticky(ApplyEvent.class).type);
        assertEquals(2, user(9).line_state);
        assertEquals(9, (int) sticky(VideoAuthorizeEvent.class).id);
    }

    @Test
    public void deauthorizeResultOfflineAndSpeakersAreRead() {
        // Ann's routerId 0x1C8 is 456, written as 0x01, 0xC8 in the messages below.
        online(member(Room.ME, "Me", 1, 2, null), member(9, "Ann", 0x1C8, 2, null));
        send(40, bytes(uid(9), 0, 1));
        send(41, bytes(uid(9)));
        assertEquals(0, user(9).line_state);
        assertFalse(sticky(VideoAuthorizeEvent.class).isAuthorize);
        // A count of 1, then routerId 0x01C8 and one more byte, gives Ann's video line back by
        // routerId.
        send(47, new byte[]{1, 0x01, (byte) 0xC8, 0});
        assertEquals(2, user(9).line_state);
        assertEquals(0x1C8, (int) sticky(VideoAuthorizeEvent.class).routerId);
        // A count of 2, then two ids high byte first: 0x01C8 and 0x0001, read as speakers 456 and
        // 1.
        send(68, new byte[]{2, 0x01, (byte) 0xC8, 0, 1});
        assertArrayEquals(new int[]{0x1C8, 1}, VideoPlay_Jni.getInstance().getCurSpeakerIds());
        assertEquals(68, sticky(SystemEvent.class).type);
        // Type 39 with Ann's uid removes her and posts a UserEvent of type 1.
        send(39, bytes(uid(9)));
        assertNull(user(9));
        assertEquals(1, sticky(UserEvent.class).type);
    }

    @Test
    public void sizeSpeedAndQualityMessagesCarryTheirData() {
        byte[] size = {0, 0, 5, 0, 0, 0, 2, (byte) 0xD0};
        // The size message's bytes must come back unchanged in the sticky SystemEvent.
        send(67, size);
        assertArrayEquals(size, sticky(SystemEvent.class).data);
        assertEquals(67, sticky(SystemEvent.class).type);
        send(60, new byte[]{0, 3, 0x03, 0x20});
        assertEquals(60, sticky(SystemEvent.class).type);
        send(50, new byte[]{30});
        assertEquals(30, sticky(SystemEvent.class).data[0]);
        assertNotNull(sticky(SystemEvent.class));
    }
}
