/*
 * Runs a set of screens for browsing queued tasks: a queue chooser (mode 40), one queue's item
 * list (41), a delete confirmation (42), a task's detail list (43), an item card (44) and a task
 * info form (45). switchScreen is the single entry point. A real mode builds that screen; mode -1
 * turns the user's command into pendingAction and runs the current mode's branch for that event,
 * which usually calls switchScreen again with a new mode. handleTask replays command key 47 to
 * rebuild the visible screen when its data changed. The shared state is the static instance
 * created by show(), plus currentTask, shownItemId and TaskQueue's selected queue and item id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class FlowController2 extends UiController implements CommandListener {
  /**
   * Result of the last processEvent call; the event branches and the error log read it, and when
   * it is null switchScreen returns before any mode branch runs.
   */
  private SelectionResult pendingAction = null;
  /**
   * Session shown by modes 43 to 45; handleTask compares it by identity, so updates for other
   * sessions never refresh these screens.
   */
  private Session currentTask;
  /**
   * Item id shown by mode 44; -1 means the next build derives it from pendingAction.selectedKey,
   * after which refreshes reuse the stored id.
   */
  private short shownItemId;
  
  private static FlowController2 instance = null;

  /**
   * Replaces any earlier controller, so handleTask afterwards refreshes only this new one.
   */
  public static void show() {
    FlowController2 fc = instance = new FlowController2();
    fc.switchScreen((byte) 40, null, null);
  }

  /**
   * Does nothing until show() has run. Each mode checks its own change flag: 40 and 41 use
   * TaskQueue's global flag, 43 the session's flag, 44 the shown item's flag and 45 the session's
   * dirty field. Reading a flag resets it, so a repeat call with no new change does not rebuild.
   */
  public static void handleTask(Session task) {
    FlowController2 fc = instance;
    if (fc == null || task == null) return;
    byte previous = -1;
    int step = -1;
    try {
      previous = getMode();
      Session t = task;
      switch (previous) {
      case 40:
        if (TaskQueue.consumeChanged()) {
          Command cmd = findCommand((short) 47);
          Displayable disp = getCurrentDisplayable();
          fc.switchScreen((byte) -1, cmd, disp);
        }
        return;
      case 41:
        if (TaskQueue.consumeChanged()) {
          Command cmd = findCommand((short) 47);
          Displayable disp = getCurrentDisplayable();
          fc.switchScreen((byte) -1, cmd, disp);
        }
        return;
      case 43:
        step = 0;
        if (fc.currentTask != t) return;
        step = 1;
        if (t.consumeChanged()) {
          step = 2;
          Command cmd = findCommand((short) 47);
          step = 3;
          Displayable disp = getCurrentDisplayable();
          step = 4;
          fc.switchScreen((byte) -1, cmd, disp);
          step = 5;
        }
        return;
      case 44:
        if (fc.currentTask != t) return;
        MenuItem item = t.findItem(fc.shownItemId);
        if (item != null && item.consumeChanged()) {
          Command cmd = findCommand((short) 47);
          Displayable disp = getCurrentDisplayable();
          fc.switchScreen((byte) -1, cmd, disp);
        }
        return;
      case 45:
        if (fc.currentTask != t) return;
        // dirty is cleared even when it was already false, and before the refresh runs.
        boolean dirty = t.dirty;
        t.dirty = false;
        if (dirty) {
          Command cmd = findCommand((short) 47);
          Displayable disp = getCurrentDisplayable();
          fc.switchScreen((byte) -1, cmd, disp);
        }
        return;
      default: return;
      }
    } catch (Throwable ex) {
      // The tag pairs mode and step reached, e.g. "TART43:3" when getCurrentDisplayable throws in
      // mode 43.
      Log.warn("TART" + previous + ":" + step, ex);
    }
  }

  /**
   * Builds the screen for the given mode.
   */
  public final void onModeChanged(byte mode) {
    switchScreen(mode, null, null);
  }

  private void switchScreen(byte mode, Command cmd, Displayable disp) {
    String prefix = "";
    boolean forward = true;
    int step = -1;
    try {
      step = 0;
      // -1 marks an event pass: the mode comes from getMode, not from the argument.
      if (mode == -1) {
        forward = false;
        mode = getMode();
        step = 1;
        pendingAction = processEvent((byte) 0, cmd, disp, 0);
        step = 2;
        if (pendingAction == null) return;
      } else {
        // A build first records the new mode with setState.
        setState(mode);
      }

      // The mode checks are separate ifs, but a recursive call does not change this call's local
      // mode, so only one branch runs per call.
      step = 10;

      if (mode == 40) {
        if (forward) {
          // With no queued tasks at all, control goes back to ScreenController in mode 0 with its
          // entry 31 selected.
          if (!TaskQueue.hasItems()) {
            ScreenController.instance.dispatch((byte) 0, null, null);
            selectItemByCode(31, (byte) 0);
            return;
          }
          Displayable home = new List(TextResources.getText((short) 31), List.IMPLICIT);
          setCurrentDisplayable(home);
          byte qIdx;
          // A single non-empty queue skips the chooser, e.g. only queue 2 holds tasks → queue 2
          // becomes current and its list 41 replaces the list just set.
          if ((qIdx = TaskQueue.getOnlyNonEmptyQueue()) != -1) {
            TaskQueue.setCurrentQueue(qIdx);
            switchScreen((byte) 41, null, null);
            return;
          }
          TaskQueue.showQueues(this);
          // Clearing the global flag right after filling the list keeps handleTask from rebuilding
          // it at once.
          TaskQueue.consumeChanged();
          addCommandWithType((short) 16, 2);
          registerHiddenCommand((short) 47);
        } else if (pendingAction.commandKey == 47) {
          switchScreen((byte) 40, null, null);
          if (pendingAction.selectedKey != -1) {
            selectItemByCode(pendingAction.selectedKey, (byte) 40);
          }
        } else if (pendingAction.commandKey == 16) {
          ScreenController.instance.dispatch((byte) 0, null, null);
          selectItemByCode(31, (byte) 0);
        } else if (pendingAction.selectedKey != -1) {
          // Chooser entries are keyed by queue index, so the selected key is the queue to open.
          TaskQueue.setCurrentQueue((byte) pendingAction.selectedKey);
          switchScreen((byte) 41, null, null);
        }
      }

      if (mode == 41) {
        if (forward) {
          int count = TaskQueue.getCurrentQueueSize();
          // The list is skipped when the queue is empty, or when it holds one item and the user is
          // coming back from details 43, since the single-item path would reopen them. With no
          // single non-empty queue the chooser is shown; otherwise control leaves to
          // ScreenController.
          if (count == 0 || (getPreviousMode() == 43 && count == 1)) {
            byte qIdx;
            if ((qIdx = TaskQueue.getOnlyNonEmptyQueue()) == -1) {
              switchScreen((byte) 40, null, null);
              return;
            }
            ScreenController.instance.dispatch((byte) 0, null, null);
            selectItemByCode(31, (byte) 0);
            return;
          }
          // A single item opens its details directly, selected by its position.
          if (count == 1) {
            TaskQueue.setCurrentItemId(TaskQueue.getFirstItemId());
            currentTask = TaskQueue.findCurrentItem();
            switchScreen((byte) 43, null, null);
            return;
          }
          Displayable menu = new List(TextResources.getText(TaskQueue.getCurrentQueueKey()), List.IMPLICIT);
          setCurrentDisplayable(menu);
          TaskQueue.showCurrentQueue(this);
          TaskQueue.consumeChanged();
          addCommandWithType((short) 16, 2);
          // Only queue 0's list offers command 15, which leads to the confirmation in mode 42.
          if (TaskQueue.getCurrentQueue() == 0) addCommandWithType((short) 15, 3);
          registerHiddenCommand((short) 47);
          selectItemByCode(TaskQueue.getCurrentQueue(), (byte) 40);
        } else if (pendingAction.commandKey == 47) {
          switchScreen((byte) 41, null, null);
          if (pendingAction.selectedKey != -1) {
            selectItemByCode(pendingAction.selectedKey, (byte) 41);
          }
        } else if (pendingAction.commandKey == 16) {
          // If exactly one queue has items, the chooser would skip itself, so back leaves to
          // ScreenController instead.
          if (TaskQueue.getOnlyNonEmptyQueue() != -1) {
            ScreenController.instance.dispatch((byte) 0, null, null);
            selectItemByCode(31, (byte) 0);
          } else {
            switchScreen((byte) 40, null, null);
            selectItemByCode(TaskQueue.getCurrentQueue(), (byte) 40);
          }
        } else if (pendingAction.selectedItemKey != -1) {
          TaskQueue.setCurrentItemId(pendingAction.selectedItemKey);
          if (pendingAction.commandKey == 15) {
            switchScreen((byte) 42, null, null);
          } else {
            currentTask = TaskQueue.findCurrentItem();
            switchScreen((byte) 43, null, null);
          }
        }
      }

      if (mode == 42) {
        if (forward) {
          Form conf = new Form(TextResources.getText((short) 64));
          setCurrentDisplayable(conf);
          appendItem(new StringItem("", TextResources.getText((short) 69)));
          addCommandWithType((short) 65, 4);
          addCommandWithType((short) 66, 3);
        } else {
          // Key 65 removes the item whose position matches the current item id, and clears
          // currentTask so details 43 fall back to the list.
          if (pendingAction.commandKey == 65) {
            TaskQueue.removeCurrentItem();
            currentTask = null;
          }
          // Returns to the screen that opened the confirmation; after a deletion from 43, the null
          // currentTask sends 43 on to list 41.
          if (getPreviousMode() == 41) {
            switchScreen((byte) 41, null, null);
            if (pendingAction.commandKey != 65) {
              selectItemByCode(TaskQueue.getCurrentItemId(), (byte) 41);
            }
          } else {
            switchScreen((byte) 43, null, null);
          }
        }
      }

      if (mode == 43) {
        if (forward) {
          Session t = currentTask;
          if (t == null) {
            switchScreen((byte) 41, null, null);
            selectItemByCode(TaskQueue.getCurrentItemId(), (byte) 41);
            return;
          }
          t.consumeChanged();
          Displayable details = new List(TextResources.getText(TaskQueue.queueTitleKeys[t.mode]), List.IMPLICIT);
          setCurrentDisplayable(details);
          // Entry keys t.kind and t.kind+1 fall below 1000, so selecting either opens info form
          // 45.
          appendListItemFromPath(TextResources.getText((short) 70) + ":", t.kind, "");
          // Level 0 gets a percentage prefix from t.state, e.g. state 40 → "40% ".
          if (t.level == 0) prefix = t.state + "% ";
          appendListItemFromPath(prefix + Navigator.textForIndex(t.kind) + "  " + (t.data != null ? Bytes.formatSize(t.data.length) : ""), t.kind + 1, TaskQueue.statusCodes[t.level]);
          // Entry 1000 is the items header; items are keyed 1001 + item id
          appendListItemFromPath(TextResources.getText((short) 43) + ":", 1000, "");
          Vector items = t.items;
          for (short i = 0; i < items.size(); ++i) {
            MenuItem item = (MenuItem) items.elementAt(i);
            appendListItemFromPath(item.getLabel(), 1001 + item.itemId, TaskQueue.statusCodes[item.state]);
          }
          addCommandWithType((short) 16, 2);
          if (TaskQueue.getCurrentQueue() == 0 && (t.mode == 0 || t.mode == 0)) addCommandWithType((short) 15, 3);
          registerHiddenCommand((short) 47);
        } else if (pendingAction.commandKey == 47) {
          switchScreen((byte) 43, null, null);
          if (pendingAction.selectedKey != -1) {
            selectItemByCode(pendingAction.selectedKey, (byte) 43);
          }
        } else if (pendingAction.commandKey == 16) {
          currentTask = null;
          switchScreen((byte) 41, null, null);
          selectItemByCode(TaskQueue.getCurrentItemId(), (byte) 41);
        } else if (pendingAction.commandKey == 15) {
          switchScreen((byte) 42, null, null);
        } else if (pendingAction.selectedKey != -1) {
          // The items header only resets the pending selection; no screen changes.
          if (pendingAction.selectedKey == 1000) resetSelectionPending();
          else {
            if (pendingAction.selectedKey < 1000) {
              switchScreen((byte) 45, null, null);
            }
            if (pendingAction.selectedKey >= 1000) {
              // -1 makes mode 44 resolve the item from the selected key.
              shownItemId = -1;
              switchScreen((byte) 44, null, null);
            }
          }
        }
      }

      if (mode == 45) {
        if (forward) {
          Session t = currentTask;
          if (t == null) {
            resetSelectionPending();
            return;
          }
          Form form = new Form(TextResources.getText((short) 70));
          setCurrentDisplayable(form);
          String text = prefix + TextResources.getText((short) 26) + ": " + Navigator.textForIndex(t.kind) + " \n";
          text += TextResources.getText((short) 76) + ": " + t.title + " \n";
          byte[] data;
          if ((data = t.data) != null) {
            text += TextResources.getText((short) 72) + ": " + Bytes.formatSize(data.length) + " \n";
          }
          text += TextResources.getText((short) 73) + ": ";
          text += TextResources.getText(TaskQueue.itemTitleKeys[t.level]) + " \n";
          if (t.level == 2) text += TextResources.getText((short) 4) + ": " + t.getLabel();
          appendItem(new StringItem("", text));
          // At level 0 a gauge from 0 to 100 shows t.state.
          if (t.level == 0) appendItem(new Gauge(Integer.toString(t.state) + "%", true, 100, t.state));
          addCommandWithType((short) 16, 2);
          registerHiddenCommand((short) 47);
        } else if (pendingAction.commandKey == 47) {
          switchScreen((byte) 45, null, null);
        } else if (pendingAction.commandKey == 16) {
          switchScreen((byte) 43, null, null);
          Session t = currentTask;
          if (t != null) {
            // Reselects the summary line, which was keyed t.kind+1 in mode 43.
            selectItemByCode(t.kind + 1, (byte) 43);
          }
        }
      }

      if (mode == 44) {
        if (forward) {
          Session t = currentTask;
          if (t == null) {
            resetSelectionPending();
            return;
          }
          MenuItem item;
          if (shownItemId == -1) {
            // A selected key of 1004 gives item id 3; if no such item exists the details stay
            // shown.
            item = t.findItem((short) (pendingAction.selectedKey - 1001));
            if (item == null) {
              resetSelectionPending();
              return;
            }
            shownItemId = item.itemId;
          } else {
            // A refresh reuses the stored id; if that item has since gone, the branch below
            // returns to details 43.
            item = t.findItem(shownItemId);
          }

          if (item == null) {
            switchScreen((byte) 43, null, null);
            return;
          }
          // Clearing the item's flag here keeps handleTask from rebuilding this card straight
          // away.
          item.consumeChanged();
          Form itemCard = new Form(FlowController.lookup(shownItemId, (byte) 1));
          setCurrentDisplayable(itemCard);
          String details = prefix + TextResources.getText((short) 73) + ": " + TextResources.getText(TaskQueue.itemTitleKeys[item.state]) + " \n";
          if (item.state != 3) {
            if (item.text == null) {
              details += TextResources.getText((short) 77) + " \n";
            } else {
              details += item.text + " \n";
            }
          }
          if (t.level == 2 && t.getLabel().length() > 0) {
            details += t.getLabel();
          }
          appendItem(new StringItem("", details));
          addCommandWithType((short) 16, 2);
          registerHiddenCommand((short) 47);
        } else if (pendingAction.commandKey == 47) {
          switchScreen((byte) 44, null, null);
        } else if (pendingAction.commandKey == 16) {
          switchScreen((byte) 43, null, null);
          // Reselects the item's entry, which mode 43 keyed as 1001 plus its id.
          selectItemByCode(shownItemId + 1001, (byte) 43);
        }
      }

      // Only builds reach this line; builds that redirected returned early after their nested call
      // registered the listener.
      if (forward) {
        setCommandListener(this);
      }
    } catch (Throwable t) {
      // The tag holds the mode, the pendingAction fields for event passes, and the step reached.
      Log.error("TABP" + mode + (forward ? "" : ":" + pendingAction.selectedKey + ":" + pendingAction.selectedIndex + ":" + pendingAction.commandKey) + "-" + step, t);
    }
  }

  /**
   * Every command runs as an event pass for the current mode.
   */
  public final void commandAction(Command cmd, Displayable disp) {
    switchScreen((byte) -1, cmd, disp);
  }
}
