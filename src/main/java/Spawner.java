// The action a tapped monster of the town offers (MonsterSprite.interact): the player walks up to it and
// takes it on (MobileEntity.planObjectAction; the fight starts when he gets there, MonsterSprite.onConfig).
class Spawner {
    void spawn(MonsterSprite monster, int flags) {
        Game.player.planObjectAction(monster, flags);
    }
}
