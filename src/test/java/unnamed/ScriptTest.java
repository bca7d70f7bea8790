/*
 * Tests the script engine: queue order, delay and halt, conditions, random, money, party export
 * and import, payment, stored values, play time and the split and clamp helpers. Scripts are split
 * with ';' between commands and ' ' between fields. Every test resets through Boot.fresh(); tests
 * that change stored values restore them afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ScriptTest {

    @Test
    public void queueRunsInOrderWaitsAndHalts() throws Exception {
        GameCanvas game = Boot.fresh();
        game.pushArgs(Storage.split("money 3", ';', ' '), false);
        // true puts these commands ahead of the queued ones: 5 - 10 clamps to 0, then +3 gives 3.
        game.pushArgs(Storage.split("money 5;money -10", ';', ' '), true);
        assertEquals(3, Boot.run(1).money);
        StringBuffer many = new StringBuffer("money -9");
        for (int i = 0; i < 300; i++) {
            many.append(";money 1");
        }
        // All 301 commands run in one update: 3 - 9 clamps to 0, then 300 × 1.
        assertEquals(300, Boot.play(many.toString(), 1).money);
        // delay 3 spans the play's update plus two more, so money 1 runs on the third.
        Boot.play("delay 3;money 1", 1);
        assertEquals(300, Boot.run(2).money);
        assertEquals(301, Boot.run(1).money);
        // halt drops everything after it in the queue.
        assertEquals(301, Boot.play("halt;money 1", 3).money);
    }

    @Test
    public void conditionsPickTheirBranch() throws Exception {
        Boot.fresh();
        GameCanvas game = Boot.play("money 50;item 1 3;amission 4 x;smission 4 2;random 1", 1);
        // random 1 gives 0, and a mission that does not exist reads -1.
        String[] yes = {"money=50", "money!49", "money<51", "money>49", "random=0", "paid=0",
            "verify=" + game.verifyCount, "item.1=3", "mission.4=2", "mission.5=-1", "event.0=0"};
        String[] no = {"money=49", "money!50", "money<50", "money>50", "random=1", "item.1<3", "mission.4>2"};
        for (int i = 0; i < yes.length + no.length; i++) {
            String c = i < yes.length ? yes[i] : no[i - yes.length];
            assertEquals(c, i < yes.length ? 1 : 0, Boot.play("mask 0;if " + c + ";mask 1;end", 1).maskRadius);
        }
        // The false outer if skips its whole block, including the inner end, so mask stays 0 and
        // money 1 still runs.
        Boot.play("if money=0;if money=50;mask 3;end;mask 4;end;money 1", 1);
        assertTrue(game.maskRadius == 0 && game.money == 51);
        // Outer true and inner false: only mask 5 runs.
        assertEquals(5, Boot.play("if money=51;if money=0;mask 3;end;mask 5;end", 1).maskRadius);
    }

    @Test
    public void randomAndMoney() throws Exception {
        Boot.fresh();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 60; i++) {
            // random 3 yields 0 to 2; sixty tries are expected to hit all three.
            seen[Boot.play("random 3", 1).randomValue] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(2, Boot.play("money 5;money -3", 1).money);
        assertEquals(0, Boot.play("money -10", 1).money);
    }

    @Test
    public void exportAndImportTheParty() throws Exception {
        Boot.fresh();
        Storage.writeSharedRecord("save", new byte[1], 1, true);
        // writeSave(-1, out) reads sprite 0 first: a simple sprite stands in for the map's player.
        GameCanvas game = Boot.play("csprite 0 1 1 0 0 0;aplayer 1;state 5 -2;item 1 7;money 40;psave;"
            + "dplayer 1;aplayer 2;item 1 -9;money -99;pload", 1);
        // psave stores the party, item and money; the later changes are undone by pload, giving
        // player 1 with its fourth stat at 40, 7 items and 40 money.
        Player p = (Player) game.activePlayers.elementAt(0);
        assertEquals("1 1 40 7 40", game.activePlayers.size() + " " + p.id + " " + p.getStat(3, 3) + " "
            + GameCanvas.resources.getItem(1).count + " " + game.money);
    }

    @Test
    public void paymentStaysUnpaid() throws Exception {
        Boot.fresh();
        int verify = Storage.getValue("verify");
        // Payment leaves paid at 0, so the branch does not run.
        GameCanvas game = Boot.play("mask 0;payment 1 5 10;if paid=1;mask 1;end", 1);
        assertEquals("false 0", game.licensed + " " + game.maskRadius);
        assertTrue(verify == game.verifyCount && verify == Storage.getValue("verify"));
    }

    @Test
    public void storedValuesAndPlayTime() throws Exception {
        Boot.fresh();
        // The stored values are restored after fresh() reads them, so other tests see the old
        // values.
        int verify = Storage.getValue("verify");
        int last = Storage.getValue("last");
        Storage.setValue("verify", 7);
        Storage.setValue("last", 3);
        GameCanvas game = Boot.fresh();
        Storage.setValue("verify", verify);
        Storage.setValue("last", last);
        // A key that was never stored reads 0.
        assertTrue(game.verifyCount == 7 && game.lastCount == 3 && Storage.getValue("absent34") == 0);
        Storage.setPlayTime(5000);
        Thread.sleep(50);
        // Play time counts on from the set value: 5000 plus at least 50 ms of sleep.
        assertTrue(Storage.playTime() >= 5050 && Storage.playTime() < 6000);
    }

    @Test
    public void splitAndClamp() throws Exception {
        Boot.fresh();
        // Split on '/' then ','; empty groups stay as empty arrays, including the trailing ones,
        // so "a,b/c//" gives four groups.
        assertEquals("[[a, b], [c], [], []]", Arrays.deepToString(Storage.split("a,b/c//", '/', ',')));
        // clamp bounds a value to 0 through the limit: -1 → 0, 9 → 5, 3 → 3.
        assertEquals("0 5 3", Storage.clamp(-1, 5) + " " + Storage.clamp(9, 5) + " " + Storage.clamp(3, 5));
    }
}
