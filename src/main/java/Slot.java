// One of the 16 production slots of a session (GameLogic.initSessionState). The slots' values live in the
// Game.slot* arrays; nothing reads a Slot's own members.
class Slot {
}
