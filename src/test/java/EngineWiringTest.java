import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import org.junit.Test;

/**
 * The state-machine tables come from a stream, an entity is registered, its enter event inserts
 * a component through SlotTable and runs the component's begin hook, and a later event runs the
 * command that removes the component again.
 */
public class EngineWiringTest {
  static Object call(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = GameEngine.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }

  static DataInputStream tables(int... shorts) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int s : shorts) {
      out.writeShort(s);
    }
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void enterInsertsMeterAndEventRemovesIt() throws Exception {
    // One type (root, state 0); state 0: enter (raw 0) inserts key 41 with five inputs, event 98
    // (raw 5) runs command 68, which removes key 41.
    DataInputStream in = tables(1, 1, 2, 2, 6, -1, 0, 0, 0, 0, 5, 1, 41, 0, 68, 5, 7, 9, 3, 0, 0, 41);
    call("initAndLoadTables", new Class<?>[] {DataInputStream.class, int.class}, in, 90);
    SlotTable entity = SlotTable.acquire(0, 0, 0);
    call("registerSlot", new Class<?>[] {SlotTable.class}, entity);

    int meter = entity.findValue(41);
    assertTrue("enter event inserted key 41", meter >= 0);
    assertEquals("gate open", 0, SlotTable.recordData[meter]);
    assertEquals("input 1 loaded", 7, SlotTable.recordData[meter + 1]);
    assertEquals("input 3 loaded", 3, SlotTable.recordData[meter + 3]);
    assertEquals("begin hook resetMeter ran", 100, SlotTable.recordData[meter + 5]);
    assertEquals("begin hook resetMeter ran", 1, SlotTable.recordData[meter + 11]);

    SlotTable.sendEvent(entity.slotIndex, 98);
    assertEquals("command 68 removed key 41", -1, entity.findValue(41));
    assertEquals("record freed", -32767, SlotTable.recordData[meter]);
    assertEquals("fields unset", -32767, SlotTable.recordData[meter + 5]);
  }
}
