// The action a tapped walker offers (MobileEntity.interact: a walker with a visit or a quest to give): the
// player walks up to it and carries it out (MobileEntity.planPlayerAction).
class Menu {
    void open(MobileEntity target, int flags) {
        Game.player.planPlayerAction(target, flags);
    }
}
