// What stands in the scene (Actor and the actors built on it: buildings, walkers, monsters, drops and
// effects). The scene reaches them through Actor itself; the type only marks them.
interface SceneEntity {
}
