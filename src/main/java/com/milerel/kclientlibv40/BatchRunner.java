/*
 * Interprets a compiled script held as two parallel arrays, step records (cmds) and opcodes.
 * executeSteps walks the steps and sends each opcode to a ScriptCommands engine or a CMyFormDlg
 * form. It keeps IF/ELSE chains, while-style loops and record loops as BlockState entries on an
 * ObjectQueue. run either walks every step in one pass on the calling thread, or, in deferred
 * mode, alternates two kinds of pass: one posted through CUtil.runOnUiThread, which stops at each
 * step that may wait, and one on the calling thread that runs just that step. stepIndex, the block
 * stack and the flags live in fields so each pass resumes where the previous one stopped. Several
 * opcodes set needRestart, after which open blocks are unwound and no further step is dispatched;
 * modified additionally makes run return -1.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;

/**
 * Nothing resets stepIndex, finished, modified or the block stack after a run. A second run call
 * on the same instance therefore resumes from where the first one left off, not from step 0.
 */
public class BatchRunner {

    /**
     * Receives most opcodes. Handlers get the current step record, only its offset from
     * getStepCode, or the record plus flags. The results of runForm, runProject, resolveKeyCode,
     * executeRequest, checkStepCondition and evaluateExpression steer the walk itself.
     */
    ScriptCommands engine;
    /**
     * Receives the form-side opcodes. Its finishing flag is read before every step and by run's
     * loop. Its formId and currentText identify this form for opcodes 1 and 47 and for the
     * constructor's variable lookup. Its confirmed2 flag triggers applyLayout after the last step.
     */
    CMyFormDlg form;
    /**
     * Attached to each step record just before dispatch and passed to every expression evaluation
     * and loop check. All steps of one run therefore share one variable set.
     */
    TempVars variables;
    /**
     * Written by run from its argument and read in every deferrable case. When true, the posted
     * pass (step false) returns on each deferrable step so that executeSteps(true) can run it
     * instead. It is volatile because run's loop and the posted pass both touch it.
     */
    volatile boolean deferred;
    /**
     * Passed to CUtil.runOnUiThread both to post executeSteps(false) in deferred mode and to post
     * the applyLayout action after the last step.
     */
    Handler handler;
    /**
     * Set only when a pass walks past the last step, and run's deferred loop leaves as soon as it
     * sees it. A pass that returned early, for a deferrable step or a finishing form, leaves it
     * false.
     */
    volatile boolean finished;
    /**
     * Number of steps to walk. cmds, opcodes and, when present, filterArr are read at indexes 0 to
     * stepCount - 1, and every forward scan stops when it reaches this value.
     */
    int stepCount;
    /**
     * Index of the current step, kept across calls so each pass resumes where the last one
     * stopped. Jumps leave it one before their target because an increment always follows; e.g. an
     * IF at 4 that skips to its END at 9 leaves it at 8, so step 9 runs next.
     */
    int stepIndex;
    /**
     * Step records parallel to opcodes. getStepCode reads a record's offset and getStepText its
     * label; the label is the expression text for 31, 75 and 235, and 76 re-reads the label of its
     * loop's head step.
     */
    ScannerState[] cmds;
    /**
     * One opcode per step. It is used for dispatch and by every forward scan that matches a block
     * opener with its end.
     */
    int[] opcodes;
    /**
     * Last result of engine.runForm (opcode 1). Values 10 and 5 to 9 are acted on; any other value
     * lets the script continue.
     */
    int resultCode;
    /**
     * Skip flag of the latest IF or ELSEIF: true when its condition was false, or, for 368, when
     * errorInfo.index was 0. It is copied into the pushed block, where ELSE and ELSEIF toggle it.
     */
    boolean condFlag;
    /**
     * Skip flag of the latest while head (75): true when its condition was false on entry. It is
     * stored in the block and read by the matching 76.
     */
    boolean condFlag2;
    /**
     * Set when engine.executeRequest fails at a 70. The 71 that the body is skipped to then clears
     * it instead of calling showError. It is cleared again at each 70.
     */
    boolean pendingAbort;
    /**
     * Once true, no further step is dispatched. The next step that passes the filter unwinds all
     * open blocks, and the walk then runs out to stepCount without dispatching anything.
     */
    boolean needRestart;
    /**
     * Makes the final returnValue -1. Every place that sets it also leaves needRestart true, and
     * nothing in this class clears it.
     */
    boolean modified;
    /**
     * Stack position examined by 72 and 73 while they search for a loop block. It starts at -1 and
     * is pre-incremented before each peekAt.
     */
    int loopIndex;
    /**
     * Whether that search found a block of kind 2 or 3; IF blocks are popped only when it did.
     */
    boolean foundLoop;
    /**
     * Passed unchanged to the handlers of opcodes 33, 34, 46, 47, 226, 293, 371, 402 and 403; no
     * other case uses it.
     */
    int flags;
    /**
     * When filterArr is set, only steps whose filterArr entry equals this value are dispatched.
     */
    int filterValue;
    /**
     * Open blocks. IF blocks (kind 1) are pushed by 31 and 368, while loops (kind 2) by 75, and
     * record loops (kind 3) by 70. ELSEIF (235) rewrites the current block instead of pushing one.
     * Block ends, 72, 73 and the restart unwinding remove entries.
     */
    ObjectQueue stack;
    /**
     * Per-step filter keys parallel to opcodes, or null to dispatch every step.
     */
    int[] filterArr;
    /**
     * True exactly when filterArr is non-null. The forward scans of the block opcodes ignore the
     * filter and count every opcode, dispatched or not.
     */
    boolean filterMode;
    /**
     * Either CDadosCarregados.defaultMessageQueue or a fresh IntHolder(0); the constructor stores
     * it into variables.recordCount.
     */
    IntHolder errResult;
    /**
     * Either CDadosCarregados.printQueue or a fresh IntHolder(0); the constructor stores it into
     * variables.popup.
     */
    IntHolder rowCount;

    /**
     * Holder that the peek, poll and peekAt calls of ObjectQueue write into. elem.elem is the
     * block the control opcodes act on. After each poll the code sets it to null and reloads it
     * with peek only while a block is still open.
     */
    ElementHolder elem;

    /**
     * 0 when no step has passed the filter, and 1 once any has. It becomes -1 if modified was set
     * by the end of a full walk. run returns it.
     */
    int returnValue;

    /**
     * Either CDadosCarregados.codeEntry or a fresh zeroed CodeEntry. Opcode 368 tests its index,
     * and 71 and 72 pass it to CDadosCarregados.showError.
     */
    CodeEntry errorInfo;
    /**
     * Nesting counter, reset before each forward scan. An opener of the kind being matched raises
     * it, a matching end met at 0 is the target, and a deeper end lowers it.
     */
    int depth;

    /**
     * Only passed to engine.fillArrayResult by opcode 491.
     */
    ProfileSettings owner;

    /**
     * Stores the script and its collaborators, then builds or adopts the variable set and wires
     * the error and count holders into it. When vars is null, a new TempVars takes its project
     * variables from the tables for form.currentText, and its first 100 m_variaveis slots are set
     * to "" with m_variaveisString true. A passed vars is used as given, but its errorState,
     * recordCount and popup are overwritten below either way. filterArr, when non-null, must have
     * at least stepCount entries.
     */
    public BatchRunner(ScriptCommands engine, CMyFormDlg form, Handler handler,
                       int stepCount, ScannerState[] cmds, int[] opcodes,
                       int flags, int filterValue, int[] filterArr,
                       TempVars vars, ProfileSettings owner) {
        // Per-run state starts empty: step 0, no open blocks (empty stack, elem.elem null), no
        // skip or stop flags, and returnValue 0.
        stepIndex = 0;
        returnValue = 0;
        finished = false;
        condFlag = false;
        condFlag2 = false;
        pendingAbort = false;
        needRestart = false;
        modified = false;
        loopIndex = 0;
        foundLoop = false;
        filterMode = false;
        stack = new ObjectQueue();
        elem = new ElementHolder(null);
        depth = 0;

        this.engine = engine;
        this.form = form;
        this.handler = handler;
        this.stepCount = stepCount;
        this.cmds = cmds;
        this.opcodes = opcodes;
        this.flags = flags;
        this.filterValue = filterValue;
        this.filterArr = filterArr;

        // A fresh set reads sh.values and bh.values after CDadosCarregados.getTableVariables has
        // been given the two empty holders and the project name in form.currentText.
        if (vars == null) {
            this.variables = new TempVars();
            this.variables.errorState = null;
            this.variables.recordCount = null;
            this.variables.popup = null;
            this.variables.subProjectPrefix = form.currentText;
            StringArrayHolder sh = new StringArrayHolder(null);
            BoolArrayHolder bh = new BoolArrayHolder(null);
            CDadosCarregados.getTableVariables(form.currentText, sh, bh);
            this.variables.variaveisProject = sh.values;
            this.variables.variaveisStringProject = bh.values;
            // Only slots 0 to 99 are written, so m_variaveis and m_variaveisString need at least
            // 100 entries each.
            for (int i = 0; i < 100; i++) {
                this.variables.m_variaveis[i] = "";
                this.variables.m_variaveisString[i] = true;
            }
        } else {
            // The caller's object itself is kept, so variables written by this script's steps are
            // visible through the caller's reference afterwards.
            this.variables = vars;
        }

        // By default the three holders are the shared objects held by CDadosCarregados, so this
        // run reports into the same objects as others that use them.
        this.errorInfo = CDadosCarregados.codeEntry;
        this.errResult = CDadosCarregados.defaultMessageQueue;
        this.rowCount = CDadosCarregados.printQueue;

        // With no form open, fresh holders replace the shared ones: code and index 0, empty name
        // and value, and zero counts. This run's error and count updates then stay local.
        if (!CDadosCarregados.isFormOpen) {
            CodeEntry info = new CodeEntry();
            this.errorInfo = info;
            info.code = 0;
            info.index = 0;
            info.name = "";
            info.value = "";
            this.errResult = new IntHolder(0);
            this.rowCount = new IntHolder(0);
        }

        // Done after both branches, so a caller-supplied variable set also gets this run's holders
        // in place of its own. errResult goes into recordCount and rowCount into popup.
        this.variables.errorState = this.errorInfo;
        this.variables.recordCount = this.errResult;
        this.variables.popup = this.rowCount;

        this.owner = owner;
        // Derived last from filterArr; a null filterArr means every step is dispatched.
        this.filterMode = (filterArr != null);
    }

    /**
     * Walks steps from stepIndex to stepCount and dispatches each step that passes the filter. It
     * returns early when the form is finishing, when the posted pass (deferred true, step false)
     * meets a deferrable step, or when step is true and one step has run. With step true it is
     * meant to start on the step a posted pass stopped at. Only a walk that reaches stepCount
     * posts applyLayout when needed, applies the -1 for modified and sets finished.
     */
    void executeSteps(boolean step) {
        while (stepIndex < stepCount) {
            // Checked before each step, so a closing form stops the walk mid-script. finished then
            // stays false and the -1 for modified is not applied; run's deferred loop also ends on
            // the same flag.
            if (form.finishing) {
                return;
            }

            // Steps whose filterArr entry differs from filterValue are not dispatched but still
            // counted. E.g. with filterValue 2 and filterArr {2, 0, 2}, steps 0 and 2 run and step
            // 1 only advances stepIndex.
            if (!filterMode || filterArr[stepIndex] == filterValue) {
                // Any step that passes the filter marks the run as having done work. A modified
                // flag overrides this with -1 at the end of a full walk.
                returnValue = 1;

                // unwind all open blocks before the script stops
                if (needRestart && elem.elem != null) {
                    // Pops every open block in turn. Record-loop blocks (kind 3) get
                    // engine.clearRecord first, as a normal 71 does when its loop stops; IF and
                    // while blocks are simply dropped. This happens at the first step that passes
                    // the filter after needRestart was set, and it leaves elem.elem null.
                    BlockState head = elem.elem;
                    while (head != null) {
                        switch (head.kind) {
                            case 1:
                                stack.poll(elem);
                                elem.elem = null;
                                if (!stack.isEmpty()) {
                                    stack.peek(elem);
                                }
                                break;
                            case 2:
                                stack.poll(elem);
                                elem.elem = null;
                                if (!stack.isEmpty()) {
                                    stack.peek(elem);
                                }
                                break;
                            case 3:
                                engine.clearRecord(head);
                                stack.poll(elem);
                                elem.elem = null;
                                if (!stack.isEmpty()) {
                                    stack.peek(elem);
                                }
                                break;
                            default:
                                stack.poll(elem);
                                elem.elem = null;
                                if (!stack.isEmpty()) {
                                    stack.peek(elem);
                                }
                                break;
                        }
                        // The loop ends when a poll leaves the stack empty, because peek is then
                        // not called and elem.elem stays null.
                        head = elem.elem;
                    }
                }

                // Once needRestart is set no step is dispatched. The outer loop still walks
                // stepIndex to stepCount, so the pass ends normally, sets finished, and returns -1
                // only if modified was also set.
                if (!needRestart) {
                    // Every step record receives this run's variable set just before its handler
                    // sees it.
                    cmds[stepIndex].vars = this.variables;
                    // Each case follows one of two patterns. A deferrable case starts with 'if
                    // (deferred && !step) return', leaving stepIndex on itself for the step pass,
                    // and ends with 'if (step) { stepIndex++; return; }' so the step pass runs
                    // exactly that step. Every other case runs in whichever pass reaches it and
                    // falls through to the shared stepIndex++.
                    switch (opcodes[stepIndex]) {
                        case 1:
                            // In deferred mode the posted pass stops here without running the
                            // step. run then calls executeSteps(true), which re-enters at this
                            // same stepIndex and goes past this test.
                            if (deferred && !step) {
                                return;
                            }
                            // runForm runs between releaseResources2 and releaseResources, and its
                            // result decides below whether the script goes on.
                            engine.releaseResources2();
                            resultCode = engine.runForm(cmds[stepIndex]);
                            engine.releaseResources();
                            // Result 10 stops the script only when the target read from
                            // CDadosCarregados.stateText and titleText is not this form. When
                            // stateText converts to form.formId and titleText equals
                            // form.currentText the script continues; a different id or a different
                            // title sets modified and needRestart.
                            if (resultCode == 10) {
                                int targetId = CUtil.StringToInt(CDadosCarregados.stateText);
                                if (targetId != form.formId || !CDadosCarregados.titleText.equals(form.currentText)) {
                                    modified = true;
                                    needRestart = true;
                                }
                            } else if (resultCode == 5 || resultCode == 6 || resultCode == 7 || resultCode == 8 || resultCode == 9) {
                                modified = true;
                                needRestart = true;
                                ScannerState end = new ScannerState();
                                end.offset = 0;
                                end.label = "";
                                end.vars = null;
                                engine.finishWithResult(resultCode, end);
                            }
                            // In deferred mode only the step pass gets here. It advances past this
                            // step and hands control back to run, which posts the next pass.
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 2:
                            if (deferred && !step) {
                                return;
                            }
                            // resetAllFields receives only the step's integer offset, not the
                            // record to which the variables were just attached.
                            form.resetAllFields(getStepCode(cmds[stepIndex]));
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 3:
                            if (deferred && !step) {
                                return;
                            }
                            // Cases 2 to 5 follow the same deferral pattern as case 1. Under
                            // run(false) deferred is false, so their early return never fires and
                            // they run inline in the single pass.
                            engine.scanBarcodeOnce(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 4:
                            if (deferred && !step) {
                                return;
                            }
                            engine.printReport(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 5:
                            if (deferred && !step) {
                                return;
                            }
                            engine.showMessageBox(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 6:
                            // Cases 6 to 15 never return early, so in deferred mode they run
                            // inside the posted pass, alongside whatever non-deferrable steps
                            // surround them.
                            form.insertOrUpdateRecord(cmds[stepIndex]);
                            break;
                        case 7:
                            form.insertRecord(cmds[stepIndex]);
                            break;
                        case 8:
                            form.updateTableRecord(cmds[stepIndex]);
                            break;
                        case 9:
                            form.deleteTableRecord(cmds[stepIndex]);
                            break;
                        case 10:
                            form.moveToNextRecord(cmds[stepIndex]);
                            break;
                        case 11:
                            form.moveToPreviousRecord(cmds[stepIndex]);
                            break;
                        case 12:
                            form.findTableRecord(cmds[stepIndex]);
                            break;
                        case 13:
                            form.checkTableNext(cmds[stepIndex]);
                            break;
                        case 14:
                            form.setControlBounds(cmds[stepIndex]);
                            break;
                        case 15:
                            form.saveImageDraw(cmds[stepIndex]);
                            break;
                        case 16:
                            if (deferred && !step) {
                                return;
                            }
                            // The stop flags are set before finishWithResult(5, ...) runs.
                            // Whatever that call does, no later step is dispatched and run returns
                            // -1.
                            modified = true;
                            needRestart = true;
                            engine.finishWithResult(5, cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 17:
                            if (deferred && !step) {
                                return;
                            }
                            modified = true;
                            needRestart = true;
                            // Same order as 16: stop flags first, then initProject, then no
                            // further dispatch.
                            engine.initProject(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 20:
                            // There is no case for 18 or 19; those opcodes reach default and only
                            // advance stepIndex.
                            engine.deleteTableRows(cmds[stepIndex]);
                            break;
                        case 21:
                            if (deferred && !step) {
                                return;
                            }
                            engine.runFormAction(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 22:
                            engine.executeStatement(cmds[stepIndex]);
                            break;
                        case 23:
                            if (deferred && !step) {
                                return;
                            }
                            modified = true;
                            needRestart = true;
                            // finishWithResults gets true and the step record, after the stop
                            // flags are set as in 16 and 17.
                            engine.finishWithResults(true, cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 24:
                            if (deferred && !step) {
                                return;
                            }
                            engine.applyControlSettings(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 25:
                            // ELSE flips the skip flag of the current IF block. If the IF body ran
                            // (flag false), the flip makes it true and the scan jumps to the
                            // matching END. If the body was skipped (flag true), the flip makes it
                            // false and the ELSE body runs. The flip is stored in the block, so
                            // the END and any later marker see the new value.
                            if (elem.elem.condFlag ^= true) {
                                depth = 0;
                                while (true) {
                                    stepIndex++;
                                    if (stepIndex == stepCount) {
                                        break;
                                    }
                                    // Nested IF openers (31, 368) raise depth and END markers (32,
                                    // 369) lower it. ELSE and ELSEIF markers of nested blocks are
                                    // ignored, and the first END found at depth 0 belongs to this
                                    // block.
                                    if (opcodes[stepIndex] == 31 || opcodes[stepIndex] == 368) {
                                        depth++;
                                    } else if (opcodes[stepIndex] == 32 || opcodes[stepIndex] == 369) {
                                        if (depth == 0) {
                                            // Steps back one so the shared stepIndex++ lands on
                                            // the END, which then pops the block.
                                            stepIndex--;
                                            break;
                                        }
                                        depth--;
                                    }
                                }
                            }
                            break;
                        case 26:
                            if (deferred && !step) {
                                return;
                            }
                            // Cases 26 to 29 pass only getStepCode's offset, so the variable set
                            // attached to the record above does not reach these handlers through
                            // their argument.
                            engine.dispatchPending(getStepCode(cmds[stepIndex]));
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 27:
                            if (deferred && !step) {
                                return;
                            }
                            engine.applyPendingSelection(getStepCode(cmds[stepIndex]));
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 28:
                            if (deferred && !step) {
                                return;
                            }
                            engine.goNextPage(getStepCode(cmds[stepIndex]));
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 29:
                            if (deferred && !step) {
                                return;
                            }
                            engine.moveToPreviousRow(getStepCode(cmds[stepIndex]));
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 30:
                            if (deferred && !step) {
                                return;
                            }
                            engine.setPlaneIndex(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 31:
                        case 368:
                            // An IF whose label contains YESNO, in any letter case, is deferred
                            // like a waiting step, so its condition is evaluated in the step pass.
                            // Other IFs are evaluated in whichever pass reaches them.
                            if (deferred && !step && getStepText(cmds[stepIndex]).toUpperCase().indexOf("YESNO") >= 0) {
                                return;
                            }
                            // Opcode 368 tests errorInfo instead of an expression: condFlag is
                            // true, so the body is skipped, when errorInfo.index is 0. Opcode 31
                            // skips its body when evaluateExpression returns false.
                            if (opcodes[stepIndex] == 368) {
                                condFlag = (errorInfo.index == 0);
                            } else {
                                condFlag = !engine.evaluateExpression(getStepText(cmds[stepIndex]), variables);
                            }
                            // Every IF pushes a kind-1 block even when its body is skipped, so its
                            // ELSE, ELSEIF and END find it as the current block.
                            elem.elem = new BlockState();
                            elem.elem.kind = 1;
                            elem.elem.offset = getStepCode(cmds[stepIndex]);
                            elem.elem.condFlag = condFlag;
                            elem.elem.label = getStepText(cmds[stepIndex]);
                            stack.offer(elem.elem);
                            // When skipping, the scan stops one before the first ELSE (25), ELSEIF
                            // (235) or END (32, 369) found at depth 0, so that marker runs next.
                            // An ELSE or ELSEIF then flips the flag to false and takes its branch;
                            // an END pops the block. E.g. an IF at 3 that is false, with ELSE at 6
                            // and END at 9, leaves stepIndex at 5, so step 6 runs next.
                            if (condFlag) {
                                depth = 0;
                                while (true) {
                                    stepIndex++;
                                    if (stepIndex == stepCount) {
                                        break;
                                    }
                                    if (opcodes[stepIndex] == 31 || opcodes[stepIndex] == 368) {
                                        depth++;
                                    } else if (opcodes[stepIndex] == 25) {
                                        if (depth == 0) {
                                            stepIndex--;
                                            break;
                                        }
                                    } else if (opcodes[stepIndex] == 235) {
                                        if (depth == 0) {
                                            stepIndex--;
                                            break;
                                        }
                                    } else if (opcodes[stepIndex] == 32 || opcodes[stepIndex] == 369) {
                                        if (depth == 0) {
                                            stepIndex--;
                                            break;
                                        }
                                        depth--;
                                    }
                                }
                            }
                            // In the step pass the evaluated IF counts as the one step. stepIndex
                            // moves to the next step to run, either the body or the marker the
                            // scan found, and control returns to run.
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 32:
                        case 369:
                            // END of an IF block: the current block is removed and the next open
                            // one is loaded into elem, or elem.elem is left null when none
                            // remains.
                            stack.poll(elem);
                            elem.elem = null;
                            if (!stack.isEmpty()) {
                                stack.peek(elem);
                            }
                            break;
                        case 33:
                            // Opcodes 33, 46 and 371 all go to setControlValue with the run's
                            // flags.
                            engine.setControlValue(cmds[stepIndex], flags);
                            break;
                        case 34:
                            // Sent to the form, not the engine, but with the run's flags as in 33.
                            form.applyCommand(cmds[stepIndex], flags);
                            break;
                        case 35:
                            if (deferred && !step) {
                                return;
                            }
                            engine.showChoiceDialog(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 36:
                            // Not deferrable, so in deferred mode a 36 right after a 35 runs in
                            // the next posted pass, after the step pass has finished
                            // showChoiceDialog.
                            engine.readListChoice(cmds[stepIndex]);
                            break;
                        case 38:
                            // Stops the script without setting modified, so run returns 1 unless
                            // an earlier step had already set modified.
                            needRestart = true;
                            break;
                        case 39:
                            if (deferred && !step) {
                                return;
                            }
                            form.startInputActivity(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 40:
                            engine.copyFiles(cmds[stepIndex]);
                            break;
                        case 41:
                            // Runs inline in whichever pass reaches it, with the step record that
                            // carries this run's variables.
                            engine.executeProcedure(cmds[stepIndex]);
                            break;
                        case 42:
                            if (deferred && !step) {
                                return;
                            }
                            engine.setPlane(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 43:
                            if (deferred && !step) {
                                return;
                            }
                            engine.showPlane(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 44:
                            form.refreshTable(cmds[stepIndex]);
                            break;
                        case 45:
                            if (deferred && !step) {
                                return;
                            }
                            engine.clearPlaneFields(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 46: // same as 33
                        case 371:
                            engine.setControlValue(cmds[stepIndex], flags);
                            break;
                        case 47:
                            if (deferred && !step) {
                                return;
                            }
                            // A runProject result of -1 stops the script with modified set. This
                            // call passes form.formId as text; case 226 passes "-1" in its place.
                            if (engine.runProject(cmds[stepIndex], CUtil.intToText(form.formId), -1, flags) == -1) {
                                modified = true;
                                needRestart = true;
                            }
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 48:
                            if (deferred && !step) {
                                return;
                            }
                            form.startIntentActivity(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 49:
                            // Port steps 49 to 53 never defer, so in deferred mode they run inside
                            // the posted pass.
                            engine.openPort(cmds[stepIndex]);
                            break;
                        case 50:
                            engine.writeToPort(cmds[stepIndex]);
                            break;
                        case 51:
                            engine.readFromPort(cmds[stepIndex]);
                            break;
                        case 52:
                            engine.flushPort(cmds[stepIndex]);
                            break;
                        case 53:
                            engine.closePort(cmds[stepIndex]);
                            break;
                        case 54:
                            if (deferred && !step) {
                                // The posted pass asks waitDelay with true first. A non-zero
                                // result defers the step to the step pass; zero counts the step as
                                // done here, and the walk continues with the next step.
                                if (engine.waitDelay(cmds[stepIndex], true) != 0) {
                                    return;
                                }
                                break;
                            }
                            // Reached with deferred false (single-pass mode) or in the step pass;
                            // waitDelay then gets false.
                            engine.waitDelay(cmds[stepIndex], false);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 55:
                            engine.setSoundEnabled(cmds[stepIndex]);
                            break;
                        case 56:
                            engine.playBeep(cmds[stepIndex]);
                            break;
                        case 57:
                            if (deferred && !step) {
                                return;
                            }
                            engine.compileScript(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 58:
                            engine.runCommands(cmds[stepIndex]);
                            break;
                        case 59:
                            engine.runSqlQuery(cmds[stepIndex]);
                            break;
                        case 60:
                            engine.startTimer(cmds[stepIndex]);
                            break;
                        case 61:
                            engine.stopTimer(cmds[stepIndex]);
                            break;
                        case 70:
                            // Record loop (kind 3). The block stores the loop's start index so the
                            // matching 71 can jump back, and pendingAbort is cleared for this
                            // loop. engine.executeRequest receives the block once, before the
                            // first iteration.
                            elem.elem = new BlockState();
                            elem.elem.kind = 3;
                            elem.elem.offset = getStepCode(cmds[stepIndex]);
                            elem.elem.loopText = getStepText(cmds[stepIndex]);
                            elem.elem.index = stepIndex;
                            stack.offer(elem.elem);
                            pendingAbort = false;
                            // When executeRequest succeeds but checkStepCondition fails at once,
                            // the body is skipped to the matching 71 without setting pendingAbort.
                            // That 71 therefore still calls showError.
                            if (engine.executeRequest(cmds[stepIndex], elem.elem)) {
                                if (!engine.checkStepCondition(elem.elem, variables)) {
                                    depth = 0;
                                    while (true) {
                                        stepIndex++;
                                        if (stepIndex == stepCount) {
                                            break;
                                        }
                                        // Only 70 and 71 count for nesting in this scan; IF and
                                        // while markers inside the body are stepped over.
                                        if (opcodes[stepIndex] == 70) {
                                            depth++;
                                        } else if (opcodes[stepIndex] == 71) {
                                            if (depth == 0) {
                                                stepIndex--; // the loop end is handled next
                                                break;
                                            }
                                            depth--;
                                        }
                                    }
                                }
                            } else {
                                // A failed executeRequest sets pendingAbort and skips the body.
                                // The 71 it lands on then clears pendingAbort instead of calling
                                // showError.
                                depth = 0;
                                pendingAbort = true;
                                while (true) {
                                    stepIndex++;
                                    if (stepIndex == stepCount) {
                                        break;
                                    }
                                    if (opcodes[stepIndex] == 70) {
                                        depth++;
                                    } else if (opcodes[stepIndex] == 71) {
                                        if (depth == 0) {
                                            stepIndex--;
                                            break;
                                        }
                                        depth--;
                                    }
                                }
                            }
                            break;
                        case 71:
                            // showError is called with errorInfo on every pass through the loop
                            // end, except the one reached after a failed executeRequest.
                            if (!pendingAbort) {
                                CDadosCarregados.showError(errorInfo);
                            } else {
                                pendingAbort = false;
                            }
                            // Reloads the current block, since blocks opened and closed inside the
                            // body may have left elem pointing elsewhere.
                            if (!stack.isEmpty()) {
                                stack.peek(elem);
                            }
                            // While checkStepCondition holds, stepIndex returns to the 70 step and
                            // the shared increment lands on the first body step. The 70 is
                            // therefore not re-run, and executeRequest is called only once per
                            // loop; e.g. with 70 at 4 and 71 at 10, step 5 runs next. Otherwise
                            // clearRecord is called on the block and it is popped.
                            if (engine.checkStepCondition(elem.elem, variables)) {
                                stepIndex = elem.elem.index;
                            } else {
                                engine.clearRecord(elem.elem);
                                stack.poll(elem);
                                elem.elem = null;
                                if (!stack.isEmpty()) {
                                    stack.peek(elem);
                                }
                            }
                            break;
                        case 72:
                            // 72 leaves the nearest open loop. It first checks with peekAt whether
                            // any open block is a loop, of kind 2 or 3.
                            if (!stack.isEmpty()) {
                                for (loopIndex = -1, foundLoop = false; loopIndex != stack.size; ) {
                                    stack.peekAt(elem, ++loopIndex);
                                    if (elem.elem.kind >= 2) {
                                        foundLoop = true;
                                        break;
                                    }
                                }
                                if (foundLoop) {
                                    // IF blocks (kind 1) are then popped until a loop block is
                                    // current, so IFs opened inside the loop body do not stay open
                                    // after leaving it.
                                    do {
                                        stack.peek(elem);
                                        if (elem.elem.kind >= 2) {
                                            break;
                                        }
                                        if (elem.elem.kind == 1) {
                                            stack.poll(elem);
                                            elem.elem = null;
                                        }
                                    } while (true);
                                }
                                // Leaving a while loop: the scan stops on the matching 76 without
                                // stepping back, so the shared increment resumes after it and the
                                // loop condition is not evaluated again. E.g. with 75 at 2, the
                                // break at 5 and 76 at 8, stepIndex ends at 8 and step 9 runs
                                // next. The loop block is then popped.
                                if (elem.elem.kind == 2) {
                                    depth = 0;
                                    while (true) {
                                        stepIndex++;
                                        if (stepIndex == stepCount) {
                                            break;
                                        }
                                        if (opcodes[stepIndex] == 75) {
                                            depth++;
                                        } else if (opcodes[stepIndex] == 76) {
                                            if (depth == 0) {
                                                break;
                                            }
                                            depth--;
                                        }
                                    }
                                    stack.poll(elem);
                                    elem.elem = null;
                                    if (!stack.isEmpty()) {
                                        stack.peek(elem);
                                    }
                                } else if (elem.elem.kind == 3) {
                                    depth = 0;
                                    while (true) {
                                        stepIndex++;
                                        if (stepIndex == stepCount) {
                                            break;
                                        }
                                        if (opcodes[stepIndex] == 70) {
                                            depth++;
                                        } else if (opcodes[stepIndex] == 71) {
                                            if (depth == 0) {
                                                engine.clearRecord(elem.elem);
                                                CDadosCarregados.showError(errorInfo);
                                                break;
                                            }
                                            depth--;
                                        }
                                    }
                                    stack.poll(elem);
                                    elem.elem = null;
                                    if (!stack.isEmpty()) {
                                        stack.peek(elem);
                                    }
                                }
                            }
                            break;
                        case 73:
                            // 73 does the same search and IF popping as 72, but keeps the loop
                            // block open.
                            if (!stack.isEmpty()) {
                                for (loopIndex = -1, foundLoop = false; loopIndex != stack.size; ) {
                                    stack.peekAt(elem, ++loopIndex);
                                    if (elem.elem.kind >= 2) {
                                        foundLoop = true;
                                        break;
                                    }
                                }
                                if (foundLoop) {
                                    do {
                                        stack.peek(elem);
                                        if (elem.elem.kind >= 2) {
                                            break;
                                        }
                                        if (elem.elem.kind == 1) {
                                            stack.poll(elem);
                                            elem.elem = null;
                                        }
                                    } while (true);
                                }
                                // Both scans stop one before the matching 76 or 71, so that end
                                // step runs next. It then decides, as in a normal iteration,
                                // whether to jump back to the loop start.
                                if (elem.elem.kind == 2) {
                                    depth = 0;
                                    while (true) {
                                        stepIndex++;
                                        if (stepIndex == stepCount) {
                                            break;
                                        }
                                        if (opcodes[stepIndex] == 75) {
                                            depth++;
                                        } else if (opcodes[stepIndex] == 76) {
                                            if (depth == 0) {
                                                stepIndex--;
                                                break;
                                            }
                                            depth--;
                                        }
                                    }
                                } else if (elem.elem.kind == 3) {
                                    depth = 0;
                                    while (true) {
                                        stepIndex++;
                                        if (stepIndex == stepCount) {
                                            break;
                                        }
                                        if (opcodes[stepIndex] == 70) {
                                            depth++;
                                        } else if (opcodes[stepIndex] == 71) {
                                            if (depth == 0) {
                                                stepIndex--;
                                                break;
                                            }
                                            depth--;
                                        }
                                    }
                                }
                            }
                            break;
                        case 74:
                            // Stops the script and makes run return -1, without calling any
                            // handler.
                            modified = true;
                            needRestart = true;
                            break;
                        case 75:
                            // As for IF, a while head whose label contains YESNO is evaluated only
                            // in the step pass.
                            if (deferred && !step && getStepText(cmds[stepIndex]).toUpperCase().indexOf("YESNO") >= 0) {
                                return;
                            }
                            // condFlag2 is true when the condition is false. The block records
                            // this step's index so the matching 76 can return to it.
                            condFlag2 = !engine.evaluateExpression(getStepText(cmds[stepIndex]), variables);
                            elem.elem = new BlockState();
                            elem.elem.kind = 2;
                            elem.elem.offset = getStepCode(cmds[stepIndex]);
                            elem.elem.condFlag2 = condFlag2;
                            elem.elem.label = getStepText(cmds[stepIndex]);
                            elem.elem.index = stepIndex;
                            stack.offer(elem.elem);
                            // A loop whose condition is false on entry is skipped to one before
                            // its 76. That 76 then sees condFlag2 true and only pops the block.
                            // Only 75 and 76 count for nesting here.
                            if (condFlag2) {
                                depth = 0;
                                while (true) {
                                    stepIndex++;
                                    if (stepIndex == stepCount) {
                                        break;
                                    }
                                    if (opcodes[stepIndex] == 75) {
                                        depth++;
                                    } else if (opcodes[stepIndex] == 76) {
                                        if (depth == 0) {
                                            stepIndex--;
                                            break;
                                        }
                                        depth--;
                                    }
                                }
                            }
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 76:
                            // The YESNO test reads the label of the loop's head step, found
                            // through elem.elem.index, because the condition re-evaluated here
                            // belongs to that step.
                            if (deferred && !step && getStepText(cmds[elem.elem.index]).toUpperCase().indexOf("YESNO") >= 0) {
                                return;
                            }
                            // The loop repeats while the head flag is false and the head's
                            // condition still evaluates true. stepIndex returns to the head, and
                            // the following increment moves to the first body step, so the head
                            // does not push a second block. E.g. head at 3 and end at 7 with i <
                            // 2, where the body raises i: steps 4 to 6 run for i = 0 and 1, and at
                            // i = 2 the block is popped.
                            if (!(elem.elem.condFlag2) && engine.evaluateExpression(getStepText(cmds[elem.elem.index]), variables)) {
                                if (!elem.elem.condFlag2 || needRestart) {
                                    stepIndex = elem.elem.index;
                                    if (step) {
                                        stepIndex++;
                                        return;
                                    }
                                    break;
                                }
                            }
                            // Loop done, or entered with a false condition: the block is removed
                            // and the step after 76 runs next.
                            stack.poll(elem);
                            elem.elem = null;
                            if (!stack.isEmpty()) {
                                stack.peek(elem);
                            }
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 77:
                            if (deferred && !step) {
                                return;
                            }
                            // A resolveKeyCode result of -1 marks the run as modified; any other
                            // result leaves modified as it was.
                            if (engine.resolveKeyCode(cmds[stepIndex], true) == -1) {
                                modified = true;
                            }
                            // needRestart copies modified. Because every earlier set of modified
                            // also set needRestart, which would have stopped dispatch before this
                            // point, this stops the script exactly when resolveKeyCode returned
                            // -1.
                            needRestart = modified;
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 78:
                            // Socket steps 78 to 80 run inline, while closing a socket (81) is
                            // deferrable and runs in the step pass in deferred mode.
                            engine.openSocket2(cmds[stepIndex]);
                            break;
                        case 79:
                            engine.sendSocketData(cmds[stepIndex]);
                            break;
                        case 80:
                            engine.readSocket(cmds[stepIndex]);
                            break;
                        case 81:
                            if (deferred && !step) {
                                return;
                            }
                            engine.closeSocket(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 82:
                            engine.backupDatabase(cmds[stepIndex]);
                            break;
                        case 88:
                            engine.setVariables(cmds[stepIndex]);
                            break;
                        case 93:
                            engine.playSound(cmds[stepIndex]);
                            break;
                        case 94:
                            form.executeSetCommand(cmds[stepIndex]);
                            break;
                        case 96:
                            engine.sendKeys(cmds[stepIndex]);
                            break;
                        case 99:
                            engine.openFileHandle(cmds[stepIndex]);
                            break;
                        case 100:
                            engine.readFile(cmds[stepIndex]);
                            break;
                        case 101:
                            form.formOp101(cmds[stepIndex]);
                            break;
                        case 102:
                            engine.writeFile2(cmds[stepIndex]);
                            break;
                        case 103:
                            form.setCellText(cmds[stepIndex]);
                            break;
                        case 104:
                            engine.closeFile(cmds[stepIndex]);
                            break;
                        case 105:
                            engine.deleteFile(cmds[stepIndex]);
                            break;
                        case 106:
                            engine.renameFile(cmds[stepIndex]);
                            break;
                        case 108:
                            engine.openSocket(cmds[stepIndex]);
                            break;
                        case 109:
                            engine.connectToDevice(cmds[stepIndex]);
                            break;
                        case 110:
                            engine.connectFtp(cmds[stepIndex]);
                            break;
                        case 111:
                            engine.retrieveFile(cmds[stepIndex]);
                            break;
                        case 112:
                            engine.uploadFtpFile(cmds[stepIndex]);
                            break;
                        case 113:
                            engine.checkFileExists(cmds[stepIndex]);
                            break;
                        case 114:
                            // closeConnections receives only the step's offset.
                            engine.closeConnections(getStepCode(cmds[stepIndex]));
                            break;
                        case 115:
                            engine.checkFileExists2(cmds[stepIndex]);
                            break;
                        case 116:
                            engine.setSystemDate(cmds[stepIndex]);
                            break;
                        case 117:
                            engine.setSystemTime(cmds[stepIndex]);
                            break;
                        case 118:
                            engine.updateSyncConfig(cmds[stepIndex]);
                            break;
                        case 119:
                            if (deferred && !step) {
                                return;
                            }
                            engine.getCurrentLocation(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 120:
                            if (deferred && !step) {
                                return;
                            }
                            engine.navigateToDestination(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 121:
                            engine.openAddress(cmds[stepIndex]);
                            break;
                        case 123:
                            if (deferred && !step) {
                                return;
                            }
                            engine.shareFile(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 124:
                            engine.copyToClipboard(cmds[stepIndex]);
                            break;
                        case 125:
                            engine.readClipboard(cmds[stepIndex]);
                            break;
                        case 126:
                            engine.loadSyncConfig(cmds[stepIndex]);
                            break;
                        case 127:
                            engine.assignControlValue(cmds[stepIndex]);
                            break;
                        case 128:
                            if (deferred && !step) {
                                // Same two-phase test as 54, but on the form. fetchControlValue
                                // with true runs in the posted pass; a non-zero result defers the
                                // step to the step pass, which calls it with false.
                                if (form.fetchControlValue(cmds[stepIndex], true) != 0) {
                                    return;
                                }
                                break;
                            }
                            form.fetchControlValue(cmds[stepIndex], false);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 129:
                            engine.createDirectory2(cmds[stepIndex]);
                            break;
                        case 130:
                            engine.createDirectory(cmds[stepIndex]);
                            break;
                        case 131:
                            engine.deleteRemoteFile(cmds[stepIndex]);
                            break;
                        case 132:
                            engine.renameRemoteFile(cmds[stepIndex]);
                            break;
                        case 133:
                            engine.setDecodedValue(cmds[stepIndex]);
                            break;
                        case 134:
                            engine.updateDbProfile(cmds[stepIndex]);
                            break;
                        case 135:
                            form.selectText(cmds[stepIndex]);
                            break;
                        case 136:
                            engine.updateSynchronizationFlag(cmds[stepIndex]);
                            break;
                        case 138:
                            engine.refreshDisplay(cmds[stepIndex]);
                            break;
                        case 158:
                            if (deferred && !step) {
                                return;
                            }
                            form.postApplyLayout(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 159:
                            engine.updatePrinterConfig(cmds[stepIndex]);
                            break;
                        case 161:
                            engine.sendEmail(cmds[stepIndex]);
                            break;
                        case 162:
                            engine.sendMail(cmds[stepIndex]);
                            break;
                        case 163:
                            // Both closeRemoteSession here and disconnectMail (168) receive only
                            // the step's offset.
                            engine.closeRemoteSession(getStepCode(cmds[stepIndex]));
                            break;
                        case 164:
                            engine.connectSmtp(cmds[stepIndex]);
                            break;
                        case 165:
                            engine.getMailboxStatus(cmds[stepIndex]);
                            break;
                        case 166:
                            engine.readMessage(cmds[stepIndex]);
                            break;
                        case 167:
                            engine.deleteMessage(cmds[stepIndex]);
                            break;
                        case 168:
                            engine.disconnectMail(getStepCode(cmds[stepIndex]));
                            break;
                        case 169:
                            engine.parseRecord(cmds[stepIndex]);
                            break;
                        case 170:
                            if (deferred && !step) {
                                return;
                            }
                            form.callPhone(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 171:
                            engine.initNavClient(cmds[stepIndex]);
                            break;
                        case 173:
                            if (deferred && !step) {
                                return;
                            }
                            // Starting updates (173) and reading a location (174) are deferrable;
                            // stopping updates (175) runs inline.
                            engine.startLocationUpdates(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 174:
                            if (deferred && !step) {
                                return;
                            }
                            engine.getGpsLocation(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 175:
                            engine.stopLocationUpdates(cmds[stepIndex]);
                            break;
                        case 176:
                            engine.setDistanceAndBearing(cmds[stepIndex]);
                            break;
                        case 177:
                            form.setControlProperty(cmds[stepIndex]);
                            break;
                        case 178:
                            form.getSelectedCellPosition(cmds[stepIndex]);
                            break;
                        case 179:
                            form.selectTableCell(cmds[stepIndex]);
                            break;
                        case 180:
                            form.setControlEnabled(cmds[stepIndex]);
                            break;
                        case 181:
                            form.setControlShape(cmds[stepIndex]);
                            break;
                        case 182:
                            engine.drawTextBox(cmds[stepIndex]);
                            break;
                        case 183:
                            engine.runApplication(cmds[stepIndex]);
                            break;
                        case 187:
                            if (deferred && !step) {
                                return;
                            }
                            engine.updateProgress(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 188:
                            engine.loadImageSize(cmds[stepIndex]);
                            break;
                        case 189:
                            engine.validateProject(cmds[stepIndex]);
                            break;
                        case 199:
                            engine.readMemoryInfo(cmds[stepIndex]);
                            break;
                        case 200:
                            engine.getMemoryInfo2(cmds[stepIndex]);
                            break;
                        case 201:
                            if (deferred && !step) {
                                return;
                            }
                            engine.sendSms(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 209:
                            engine.setFileList(cmds[stepIndex]);
                            break;
                        case 210:
                            engine.getFileInfo(cmds[stepIndex]);
                            break;
                        case 211:
                            // Transaction steps 211 to 213 run inline. In deferred mode a begin,
                            // the steps after it and the commit can therefore share one posted
                            // pass, unless a deferrable step falls between them.
                            engine.beginTransaction(cmds[stepIndex]);
                            break;
                        case 212:
                            engine.commitTransaction(cmds[stepIndex]);
                            break;
                        case 213:
                            engine.rollbackTransaction(cmds[stepIndex]);
                            break;
                        case 214:
                            form.setCellAttributes(cmds[stepIndex]);
                            break;
                        case 215:
                            form.insertTableRow(cmds[stepIndex]);
                            break;
                        case 216:
                            form.updateColumnCells(cmds[stepIndex]);
                            break;
                        case 217:
                            form.deleteTableRow(cmds[stepIndex]);
                            break;
                        case 218:
                            form.setCellValueFromToken(cmds[stepIndex]);
                            break;
                        case 219:
                            form.setCellValue(cmds[stepIndex]);
                            break;
                        case 220:
                            if (deferred && !step) {
                                return;
                            }
                            engine.copyFile(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 221:
                            if (deferred && !step) {
                                return;
                            }
                            engine.receiveFile(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 222:
                            engine.setCode(cmds[stepIndex]);
                            break;
                        case 223:
                            engine.setFormTarget(cmds[stepIndex]);
                            break;
                        case 224:
                            if (deferred && !step) {
                                return;
                            }
                            form.capturePhoto(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 225:
                            engine.toggleKeyboard(cmds[stepIndex]);
                            break;
                        case 226:
                            if (deferred && !step) {
                                return;
                            }
                            // Same as 47 except that "-1" is passed where 47 passes this form's
                            // id.
                            if (engine.runProject(cmds[stepIndex], "-1", -1, flags) == -1) {
                                modified = true;
                                needRestart = true;
                            }
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 228:
                            form.loadDll(cmds[stepIndex]);
                            break;
                        case 229:
                            form.unloadDll(cmds[stepIndex]);
                            break;
                        case 230:
                            form.callDllFunction(cmds[stepIndex]);
                            break;
                        case 231:
                            form.updateTableConfig(cmds[stepIndex]);
                            break;
                        case 232:
                            form.validateCellRef(cmds[stepIndex]);
                            break;
                        case 233:
                            engine.readDisplaySize(cmds[stepIndex]);
                            break;
                        case 234:
                            engine.setTargetsFromTouch(cmds[stepIndex]);
                            break;
                        case 235:
                            // An ELSEIF with YESNO in its label is deferred like an IF with one,
                            // so both its flag flip and any evaluation happen in the step pass.
                            if (deferred && !step && getStepText(cmds[stepIndex]).toUpperCase().indexOf("YESNO") >= 0) {
                                return;
                            }
                            // ELSEIF first flips the current IF block's skip flag. A result of
                            // true means an earlier branch ran, so everything up to the matching
                            // END is skipped, stepping over any further ELSEIF or ELSE. A result
                            // of false means every earlier branch was skipped, so this step's own
                            // condition is evaluated next.
                            if (elem.elem.condFlag ^= true) {
                                depth = 0;
                                while (true) {
                                    stepIndex++;
                                    if (stepIndex == stepCount) {
                                        break;
                                    }
                                    if (opcodes[stepIndex] == 31 || opcodes[stepIndex] == 368) {
                                        depth++;
                                    } else if (opcodes[stepIndex] == 32 || opcodes[stepIndex] == 369) {
                                        if (depth == 0) {
                                            stepIndex--;
                                            break;
                                        }
                                        depth--;
                                    }
                                }
                            } else {
                                // The block is reused, not pushed: its kind, flag and label are
                                // replaced by this ELSEIF's, so the END still pops one block. E.g.
                                // IF a / ELSEIF b / ELSE / END with a false and b true: the IF
                                // skips to the ELSEIF, the flip gives false, b gives flag false so
                                // its body runs, and the ELSE flips the flag to true and skips to
                                // the END.
                                condFlag = !engine.evaluateExpression(getStepText(cmds[stepIndex]), variables);
                                elem.elem.kind = 1;
                                elem.elem.condFlag = condFlag;
                                elem.elem.label = getStepText(cmds[stepIndex]);
                                // A false condition skips, as an IF does, to one before the next
                                // ELSE, ELSEIF or END found at depth 0, so that marker runs next.
                                if (condFlag) {
                                    depth = 0;
                                    while (true) {
                                        stepIndex++;
                                        if (stepIndex == stepCount) {
                                            break;
                                        }
                                        if (opcodes[stepIndex] == 31 || opcodes[stepIndex] == 368) {
                                            depth++;
                                        } else if (opcodes[stepIndex] == 25) {
                                            if (depth == 0) {
                                                stepIndex--;
                                                break;
                                            }
                                        } else if (opcodes[stepIndex] == 235) {
                                            if (depth == 0) {
                                                stepIndex--;
                                                break;
                                            }
                                        } else if (opcodes[stepIndex] == 32 || opcodes[stepIndex] == 369) {
                                            if (depth == 0) {
                                                stepIndex--;
                                                break;
                                            }
                                            depth--;
                                        }
                                    }
                                }
                            }
                            // In the step pass the ELSEIF counts as the one step run before
                            // returning to run.
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 236:
                            engine.readSerialPort(cmds[stepIndex]);
                            break;
                        case 237:
                            form.formOp237(cmds[stepIndex]);
                            break;
                        case 240:
                            if (deferred && !step) {
                                return;
                            }
                            engine.searchFiles(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 243:
                            engine.terminateSynchronization(cmds[stepIndex]);
                            break;
                        case 244:
                            engine.loadSyncConfiguration(cmds[stepIndex]);
                            break;
                        case 245:
                            engine.readLastSyncTime(cmds[stepIndex]);
                            break;
                        case 246:
                            engine.exportQueryToFile(cmds[stepIndex]);
                            break;
                        case 247:
                            engine.rotateImage(cmds[stepIndex]);
                            break;
                        case 248:
                            if (deferred && !step) {
                                return;
                            }
                            // The three critical-section steps 248 to 250 are all deferrable, so
                            // in deferred mode each runs alone in a step pass.
                            engine.enterCriticalSection(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 249:
                            if (deferred && !step) {
                                return;
                            }
                            engine.enterCriticalSection2(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 250:
                            if (deferred && !step) {
                                return;
                            }
                            engine.getCriticalSection(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 251:
                            form.applyControlDraw(cmds[stepIndex]);
                            break;
                        case 252:
                            form.setControlFormat(cmds[stepIndex]);
                            break;
                        case 253:
                            if (deferred && !step) {
                                return;
                            }
                            modified = true;
                            needRestart = true;
                            // Like 16, 17 and 23, the stop flags are set before returnToCaller
                            // runs.
                            engine.returnToCaller(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 254:
                            if (deferred && !step) {
                                return;
                            }
                            engine.showProgressDialog(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 255:
                            if (deferred && !step) {
                                return;
                            }
                            // dismissProgress receives only the offset, while showProgressDialog
                            // (254) receives the whole record; both are deferrable.
                            engine.dismissProgress(getStepCode(cmds[stepIndex]));
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 257:
                            form.formOp257(cmds[stepIndex]);
                            break;
                        case 267:
                            // Zip steps 267 to 269 run inline in whichever pass reaches them.
                            engine.zipFile(cmds[stepIndex]);
                            break;
                        case 268:
                            engine.extractZipFile(cmds[stepIndex]);
                            break;
                        case 269:
                            engine.listZipEntries(cmds[stepIndex]);
                            break;
                        case 270:
                            engine.runRequest(cmds[stepIndex]);
                            break;
                        case 271:
                            engine.readXmlElement2(cmds[stepIndex]);
                            break;
                        case 272:
                            engine.parseXmlToFields(cmds[stepIndex]);
                            break;
                        case 273:
                            engine.readXmlAttribute(cmds[stepIndex]);
                            break;
                        case 274:
                            engine.parseXmlToTarget(cmds[stepIndex]);
                            break;
                        case 275:
                            engine.readXmlAttributes(cmds[stepIndex]);
                            break;
                        case 276:
                            engine.setTargetFromXml(cmds[stepIndex]);
                            break;
                        case 277:
                            engine.readXmlElement(cmds[stepIndex]);
                            break;
                        case 278:
                            engine.loadXmlElements(cmds[stepIndex]);
                            break;
                        case 279:
                            engine.handleHttpRequest(cmds[stepIndex]);
                            break;
                        case 280:
                            engine.applyLanguage(cmds[stepIndex]);
                            break;
                        case 293:
                            // setControlProperty has two forms here: 177 calls it without flags,
                            // and 293 calls it with the run's flags.
                            form.setControlProperty(cmds[stepIndex], flags);
                            break;
                        case 295:
                            engine.applyViewMode(cmds[stepIndex]);
                            break;
                        case 296:
                            if (deferred && !step) {
                                return;
                            }
                            modified = true;
                            needRestart = true;
                            // Stop flags are set before setLastText, so no later step is
                            // dispatched and run returns -1.
                            engine.setLastText(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 297:
                            engine.setNetworkState(cmds[stepIndex]);
                            break;
                        case 298:
                            engine.readConnectivityState(cmds[stepIndex]);
                            break;
                        case 299:
                            // flushCache receives only the step's offset.
                            engine.flushCache(getStepCode(cmds[stepIndex]));
                            break;
                        case 300:
                            engine.attachDatabaseFile(cmds[stepIndex]);
                            break;
                        case 301:
                            engine.disconnectSqlite(cmds[stepIndex]);
                            break;
                        case 304:
                            if (deferred && !step) {
                                return;
                            }
                            engine.checkCondition(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 305:
                            if (deferred && !step) {
                                return;
                            }
                            engine.readRecord(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 306:
                            engine.runSecurityCommand(cmds[stepIndex]);
                            break;
                        case 307:
                            engine.decryptFile(cmds[stepIndex]);
                            break;
                        case 309:
                            form.drawBarcode(cmds[stepIndex]);
                            break;
                        case 310:
                            if (deferred && !step) {
                                return;
                            }
                            engine.collectDeviceInfo(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 329:
                            engine.resizeImage(cmds[stepIndex]);
                            break;
                        case 330:
                            engine.readSyncConfig2(cmds[stepIndex]);
                            break;
                        case 331:
                            engine.readSyncState(cmds[stepIndex]);
                            break;
                        case 332:
                            engine.loadPrinter(cmds[stepIndex]);
                            break;
                        case 333:
                            engine.convertAndSetTarget(cmds[stepIndex]);
                            break;
                        case 334:
                            form.scrollView(cmds[stepIndex]);
                            break;
                        case 335:
                            engine.applyOrientation(cmds[stepIndex]);
                            break;
                        case 348:
                            engine.getMessageUids(cmds[stepIndex]);
                            break;
                        case 349:
                            engine.applyMessageToTargets(cmds[stepIndex]);
                            break;
                        case 358:
                            if (deferred && !step) {
                                return;
                            }
                            // Connecting (358) and scanning (362) are deferrable, while 360, 361,
                            // 363 and 365 run inline.
                            form.connectScanner(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 359:
                            // Called on the CMyFormDlg class, not on this run's form instance. The
                            // same holds for 376, 391, 410, 423, 473, 495, 524, 582 and 589.
                            CMyFormDlg.disconnectGsm(cmds[stepIndex]);
                            break;
                        case 360:
                            form.readScannerCount(cmds[stepIndex]);
                            break;
                        case 361:
                            form.triggerScanner(cmds[stepIndex]);
                            break;
                        case 362:
                            if (deferred && !step) {
                                return;
                            }
                            form.scanBarcode(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 363:
                            form.configureScanner2(cmds[stepIndex]);
                            break;
                        case 365:
                            form.initScanner(cmds[stepIndex]);
                            break;
                        case 370:
                            form.setCellColors(cmds[stepIndex]);
                            break;
                        case 372:
                            engine.setThreadPriority(cmds[stepIndex]);
                            break;
                        case 373:
                            form.getLineColor(cmds[stepIndex]);
                            break;
                        case 374:
                            if (deferred && !step) {
                                return;
                            }
                            form.doScanBarcode(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 375:
                            if (deferred && !step) {
                                return;
                            }
                            form.initEmdk(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 376:
                            CMyFormDlg.disconnectBluetooth(cmds[stepIndex]);
                            break;
                        case 377:
                            form.startScanner(cmds[stepIndex]);
                            break;
                        case 378:
                            form.stopScanner(cmds[stepIndex]);
                            break;
                        case 379:
                            if (deferred && !step) {
                                return;
                            }
                            form.readScannerData(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 380:
                            form.setScannerValues(cmds[stepIndex]);
                            break;
                        case 381:
                            form.readScanData(cmds[stepIndex]);
                            break;
                        case 390:
                            form.initScanner2(cmds[stepIndex]);
                            break;
                        case 391:
                            CMyFormDlg.reportExternalDeviceResult(cmds[stepIndex]);
                            break;
                        case 392:
                            form.setKeyAndVerify(cmds[stepIndex]);
                            break;
                        case 393:
                            form.checkDatabaseStatus(cmds[stepIndex]);
                            break;
                        case 394:
                            form.executeGetStatus(cmds[stepIndex]);
                            break;
                        case 395:
                            form.validateData(cmds[stepIndex]);
                            break;
                        case 396:
                            form.readValueIndices(cmds[stepIndex]);
                            break;
                        case 400:
                            engine.openFile(cmds[stepIndex]);
                            break;
                        case 401:
                            if (deferred && !step) {
                                return;
                            }
                            engine.runSynchronization(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 402:
                            // 402 and 403 both pass the run's flags along with the step record.
                            form.setControlTarget(cmds[stepIndex], flags);
                            break;
                        case 403:
                            form.setControlText(cmds[stepIndex], flags);
                            break;
                        case 404:
                            engine.transformAndSetTargets(cmds[stepIndex]);
                            break;
                        case 405:
                            engine.storeProjectFields(cmds[stepIndex]);
                            break;
                        case 406:
                            engine.sendProjectFields(cmds[stepIndex]);
                            break;
                        case 407:
                            engine.handleSynQuery(cmds[stepIndex]);
                            break;
                        case 408:
                            engine.buildFormattedText(cmds[stepIndex]);
                            break;
                        case 409:
                            if (deferred && !step) {
                                return;
                            }
                            form.connectScanner3(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 410:
                            CMyFormDlg.runPendingAction(cmds[stepIndex]);
                            break;
                        case 411:
                            form.dispatchConnectedAction(cmds[stepIndex]);
                            break;
                        case 412:
                            form.dispatchDisconnectedAction(cmds[stepIndex]);
                            break;
                        case 413:
                            if (deferred && !step) {
                                return;
                            }
                            form.startScan(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 414:
                            form.setBarcodeTypes(cmds[stepIndex]);
                            break;
                        case 415:
                            if (deferred && !step) {
                                return;
                            }
                            form.dispatchCommand(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 416:
                            engine.readWifiInfo(cmds[stepIndex]);
                            break;
                        case 422:
                            form.openReader(cmds[stepIndex]);
                            break;
                        case 423:
                            CMyFormDlg.disconnectForms(cmds[stepIndex]);
                            break;
                        case 424:
                            form.setDistanceTarget(cmds[stepIndex]);
                            break;
                        case 425:
                            form.resetReader(cmds[stepIndex]);
                            break;
                        case 426:
                            form.readTagBlock(cmds[stepIndex]);
                            break;
                        case 427:
                            form.applyNumericList(cmds[stepIndex]);
                            break;
                        case 428:
                            form.readReaderValues(cmds[stepIndex]);
                            break;
                        case 429:
                            engine.printWithSyncConfig(cmds[stepIndex]);
                            break;
                        case 430:
                            engine.getNetworkInterfaces(cmds[stepIndex]);
                            break;
                        case 431:
                            form.findMatchingRecord(cmds[stepIndex]);
                            break;
                        case 432:
                            form.markControlHidden(cmds[stepIndex]);
                            break;
                        case 433:
                            engine.runBatch3(cmds[stepIndex]);
                            break;
                        case 434:
                            engine.parseTargets(cmds[stepIndex]);
                            break;
                        case 435:
                            engine.loadDefaultLanguage(cmds[stepIndex]);
                            break;
                        case 444:
                            engine.setTargetFromFile(cmds[stepIndex]);
                            break;
                        case 445:
                            engine.writeFile(cmds[stepIndex]);
                            break;
                        case 468:
                            engine.updateVariable(cmds[stepIndex]);
                            break;
                        case 469:
                            form.getTableColumnValue(cmds[stepIndex]);
                            break;
                        case 470:
                            form.configureScanner(cmds[stepIndex]);
                            break;
                        case 471:
                            form.queryScannerStatus(cmds[stepIndex]);
                            break;
                        case 472:
                            form.initDatalogic(cmds[stepIndex]);
                            break;
                        case 473:
                            CMyFormDlg.disconnectSerial(cmds[stepIndex]);
                            break;
                        case 474:
                            form.startDatalogicScan(cmds[stepIndex]);
                            break;
                        case 475:
                            form.stopDatalogicScan(cmds[stepIndex]);
                            break;
                        case 476:
                            if (deferred && !step) {
                                return;
                            }
                            // Of the steps 470 to 478, only 476 is deferrable.
                            form.readScanner(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 477:
                            form.setDatalogicTypes(cmds[stepIndex]);
                            break;
                        case 478:
                            form.readDatalogicCodes(cmds[stepIndex]);
                            break;
                        case 479:
                            engine.readSyncConfig(cmds[stepIndex]);
                            break;
                        case 480:
                            engine.setProjectParameter(cmds[stepIndex]);
                            break;
                        case 482:
                            if (deferred && !step) {
                                return;
                            }
                            engine.askForText(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 483:
                            engine.readProjectParameter(cmds[stepIndex]);
                            break;
                        case 484:
                            engine.fetchIntoTargets(cmds[stepIndex]);
                            break;
                        case 485:
                            engine.readRecords(cmds[stepIndex]);
                            break;
                        case 486:
                            engine.updateRecord(cmds[stepIndex]);
                            break;
                        case 487:
                            engine.executeReaderQuery(cmds[stepIndex]);
                            break;
                        case 488:
                            engine.updateRecords(cmds[stepIndex]);
                            break;
                        case 489:
                            engine.runReaderQuery(cmds[stepIndex]);
                            break;
                        case 490:
                            engine.restoreBackup(cmds[stepIndex]);
                            break;
                        case 491:
                            // Stops the script after fillArrayResult returns, without setting
                            // modified. This is the only case that passes owner.
                            engine.fillArrayResult(cmds[stepIndex], owner);
                            needRestart = true;
                            break;
                        case 492:
                            engine.readDataRecord(cmds[stepIndex]);
                            break;
                        case 493:
                            engine.readRange(cmds[stepIndex]);
                            break;
                        case 494:
                            form.commitDatabase(cmds[stepIndex]);
                            break;
                        case 495:
                            CMyFormDlg.reportScreenLayoutResult(cmds[stepIndex]);
                            break;
                        case 496:
                            form.openScreenLayout(cmds[stepIndex]);
                            break;
                        case 497:
                            form.saveDatabaseChanges(cmds[stepIndex]);
                            break;
                        case 498:
                            if (deferred && !step) {
                                return;
                            }
                            form.loadScreenLayout(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 499:
                            form.writeNumericList(cmds[stepIndex]);
                            break;
                        case 500:
                            if (deferred && !step) {
                                return;
                            }
                            form.readNumericList(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 509:
                            engine.applyReaderOperation(cmds[stepIndex]);
                            break;
                        case 510:
                            engine.runQuery(cmds[stepIndex]);
                            break;
                        case 523:
                            if (deferred && !step) {
                                return;
                            }
                            form.startScanner2(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 524:
                            CMyFormDlg.disconnectTcp(cmds[stepIndex]);
                            break;
                        case 525:
                            form.connectTcpScanner(cmds[stepIndex]);
                            break;
                        case 526:
                            form.stopScanner2(cmds[stepIndex]);
                            break;
                        case 527:
                            if (deferred && !step) {
                                return;
                            }
                            form.scanBarcode2(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 528:
                            form.setScanList(cmds[stepIndex]);
                            break;
                        case 529:
                            form.executeGetList(cmds[stepIndex]);
                            break;
                        case 530:
                            form.navigateNode(cmds[stepIndex]);
                            break;
                        case 531:
                            if (deferred && !step) {
                                return;
                            }
                            form.readNodeValue(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 532:
                            form.saveDrawing(cmds[stepIndex]);
                            break;
                        case 533:
                            // JSON steps 533 to 536 run inline in whichever pass reaches them.
                            engine.parseJsonItem(cmds[stepIndex]);
                            break;
                        case 534:
                            engine.countJsonArray(cmds[stepIndex]);
                            break;
                        case 535:
                            engine.loadJsonValue(cmds[stepIndex]);
                            break;
                        case 536:
                            engine.setJsonKeys(cmds[stepIndex]);
                            break;
                        case 537:
                            form.reorderColumn(cmds[stepIndex]);
                            break;
                        case 538:
                            form.setColumnIndices(cmds[stepIndex]);
                            break;
                        case 539:
                            form.findRowIndex(cmds[stepIndex]);
                            break;
                        case 540:
                            if (deferred && !step) {
                                return;
                            }
                            form.fetchPushToken(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 541:
                            form.loadNotificationFields(cmds[stepIndex]);
                            break;
                        case 542:
                            form.loadPushNotification(cmds[stepIndex]);
                            break;
                        case 543:
                            form.updateFcmSubscription(cmds[stepIndex]);
                            break;
                        case 544:
                            form.setTargetsFromMessage(cmds[stepIndex]);
                            break;
                        case 545:
                            form.showNotification(cmds[stepIndex]);
                            break;
                        case 548:
                            form.startSensor(cmds[stepIndex]);
                            break;
                        case 549:
                            form.checkSensorAvailable(cmds[stepIndex]);
                            break;
                        case 550:
                            // NFC steps 550 to 557 never defer.
                            form.connectNfc(cmds[stepIndex]);
                            break;
                        case 551:
                            form.disconnectNfc(cmds[stepIndex]);
                            break;
                        case 552:
                            form.publishNfcMessage(cmds[stepIndex]);
                            break;
                        case 553:
                            form.writeNfcMessage(cmds[stepIndex]);
                            break;
                        case 554:
                            form.handleNdefCommand(cmds[stepIndex]);
                            break;
                        case 555:
                            form.readNfcTag(cmds[stepIndex]);
                            break;
                        case 556:
                            form.readNfcTagData(cmds[stepIndex]);
                            break;
                        case 557:
                            form.writeNfcTag(cmds[stepIndex]);
                            break;
                        case 558:
                            if (deferred && !step) {
                                return;
                            }
                            // Stops the script with modified set only when updateProject returns
                            // true; otherwise the walk continues.
                            if (engine.updateProject(cmds[stepIndex])) {
                                modified = true;
                                needRestart = true;
                            }
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 559:
                            if (deferred && !step) {
                                return;
                            }
                            form.executeScript(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 567:
                            engine.runBatch2(cmds[stepIndex]);
                            break;
                        case 568:
                            engine.runBatch(cmds[stepIndex]);
                            break;
                        case 569:
                            // With a receive task active 569, 570 and 573 run at once in either pass;
                            // without one they follow the usual deferral rule. 571 and 572 wait, so
                            // they always do.
                            if (CDadosCarregados.speechInputReceiver != null) {
                                engine.validateAndBeep(cmds[stepIndex]);
                            } else {
                                if (deferred && !step) {
                                    return;
                                }
                                engine.validateAndBeep(cmds[stepIndex]);
                                if (step) {
                                    stepIndex++;
                                    return;
                                }
                            }
                            break;
                        case 570:
                            if (CDadosCarregados.speechInputReceiver != null) {
                                engine.validateNumbers(cmds[stepIndex]);
                            } else {
                                if (deferred && !step) {
                                    return;
                                }
                                engine.validateNumbers(cmds[stepIndex]);
                                if (step) {
                                    stepIndex++;
                                    return;
                                }
                            }
                            break;
                        case 571:
                            if (deferred && !step) {
                                return;
                            }
                            engine.checkLicenseStatus(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 572:
                            if (deferred && !step) {
                                return;
                            }
                            engine.selectSpeechLanguage(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 573:
                            if (CDadosCarregados.speechInputReceiver != null) {
                                engine.stopSpeechInput(cmds[stepIndex]);
                            } else {
                                if (deferred && !step) {
                                    return;
                                }
                                engine.stopSpeechInput(cmds[stepIndex]);
                                if (step) {
                                    stepIndex++;
                                    return;
                                }
                            }
                            break;
                        case 574:
                            if (deferred && !step) {
                                return;
                            }
                            // Unlike 424, which calls the form's setDistanceTarget inline, this
                            // calls the engine's method of the same name and is deferrable.
                            engine.setDistanceTarget(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 575:
                            engine.checkPrerequisites(cmds[stepIndex]);
                            break;
                        case 576:
                            if (deferred && !step) {
                                return;
                            }
                            engine.runChecks(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 577:
                            if (deferred && !step) {
                                return;
                            }
                            // Discovery (577) and pairing (579) are deferrable, while 578 and 580
                            // run inline.
                            form.startBluetoothDiscovery(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 578:
                            form.stopBluetoothScan(cmds[stepIndex]);
                            break;
                        case 579:
                            if (deferred && !step) {
                                return;
                            }
                            form.pairBluetooth(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 580:
                            form.checkPairingState(cmds[stepIndex]);
                            break;
                        case 581:
                            form.reloadDataFile(cmds[stepIndex]);
                            break;
                        case 582:
                            CMyFormDlg.reportAuxiliaryDeviceResult(cmds[stepIndex]);
                            break;
                        case 583:
                            form.setDataFields(cmds[stepIndex]);
                            break;
                        case 584:
                            form.checkDataFileStatus(cmds[stepIndex]);
                            break;
                        case 585:
                            if (deferred && !step) {
                                return;
                            }
                            form.parseAndAssignResult(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 586:
                            form.setDataArray(cmds[stepIndex]);
                            break;
                        case 587:
                            form.getSelectedRows(cmds[stepIndex]);
                            break;
                        case 588:
                            form.initRfidReader(cmds[stepIndex]);
                            break;
                        case 589:
                            CMyFormDlg.closeSocketPool(cmds[stepIndex]);
                            break;
                        case 590:
                            form.readFileRecord(cmds[stepIndex]);
                            break;
                        case 591:
                            form.stopRfidReading(cmds[stepIndex]);
                            break;
                        case 592:
                            if (deferred && !step) {
                                return;
                            }
                            // Only reading a tag (592) defers among the RFID steps 588 to 592.
                            form.readRfidTag(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 593:
                            form.setFieldValues(cmds[stepIndex]);
                            break;
                        case 594:
                            form.fetchValuesToTargets(cmds[stepIndex]);
                            break;
                        case 602:
                            if (deferred && !step) {
                                return;
                            }
                            form.pickFile(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 611:
                            if (deferred && !step) {
                                return;
                            }
                            engine.sendEmail2(cmds[stepIndex]);
                            if (step) {
                                stepIndex++;
                                return;
                            }
                            break;
                        case 613:
                            engine.getSigningFingerprint(cmds[stepIndex]);
                            break;
                        case 614:
                            engine.queryState(cmds[stepIndex]);
                            break;
                        // Opcodes with no case, such as 18, 19 or 37, are skipped without error;
                        // the walk only advances.
                        default:
                            break;
                    }
                }
            }
            // Shared advance after every step, including filtered-out steps and those skipped
            // after needRestart. Jump targets are set one lower to allow for it.
            stepIndex++;
        }

        // Reached only when the walk ends normally, not after an early return. A set confirmed2
        // posts form.applyLayout through the handler and is cleared so the layout is applied once.
        if (form.confirmed2) {
            CUtil.runOnUiThread(true, handler, new UiAction() {
                @Override
                public void run() {
                    form.applyLayout();
                }
            });
            form.confirmed2 = false;
        }

        // modified replaces the 1 set for each dispatched step with -1.
        if (modified) {
            returnValue = -1;
        }

        // Tells run's deferred loop that the whole script has been walked.
        finished = true;
    }

    /**
     * Executes the script and returns returnValue (0, 1 or -1). With step false, all steps run in
     * one pass on the calling thread, deferrable ones inline. With step true, a pass posted
     * through CUtil.runOnUiThread runs steps until a deferrable one or the end, then
     * executeSteps(true) runs that one step on the calling thread. E.g. opcodes {33, 5, 33}: the
     * posted pass runs step 0 and stops at 1, the step pass runs 1, and the next posted pass runs
     * 2 and sets finished.
     */
    public int run(boolean step) {
        // Must be set before the first pass, since every deferrable case reads it.
        deferred = step;
        if (step) {
            // A finishing form ends the alternation even if finished was never set. run then
            // returns the returnValue reached so far, without the -1 for modified, which is
            // applied only after a full walk.
            while (!form.finishing) {
                // The posted action runs the non-step pass, which stops at the first deferrable
                // step, at the end, or when the form is finishing.
                CUtil.runOnUiThread(true, handler, new UiAction() {
                    @Override
                    public void run() {
                        executeSteps(false);
                    }
                });
                // finished is read right after posting, and the loop relies on it reflecting the
                // pass just posted. Once that pass reached the end, no step pass follows.
                if (finished) break;
                // Runs the step the posted pass stopped on, advances past it and returns, so the
                // next posted pass resumes one step later.
                executeSteps(true);
            }
        } else {
            // With deferred false no deferrable case returns early, so one call walks every step.
            executeSteps(false);
        }
        return returnValue;
    }

    /**
     * Offset of a step record. IF and while heads store it in their block, and some handlers
     * receive only this value.
     */
    int getStepCode(ScannerState step) {
        return step.offset;
    }

    /**
     * Label of a step record, used as the expression text for IF, ELSEIF and while heads and for
     * the YESNO deferral test.
     */
    String getStepText(ScannerState step) {
        return step.label;
    }
}
