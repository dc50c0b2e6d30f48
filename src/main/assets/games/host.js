// Shared by the bundled games. GameHostActivity sends KeyboardEvents (key ArrowUp/ArrowDown/
// ArrowLeft/ArrowRight/Enter/Space/KeyX/Escape) and "gamepadnightinput" stick events; the page
// answers through window.GamepadNightHost.
var held = {};
var stick = { x: 0, y: 0 };

function host(method, a, b) {
  var bridge = window.GamepadNightHost;
  return bridge ? bridge[method](a, b) : undefined;
}

// onPress(key) runs once per press. X toggles the favorite and Escape (menu, select) leaves.
function listenToHost(onPress) {
  var last = null;
  function onKey(e) {
    // A key event is dispatched on window and on document, so it reaches window twice.
    if (e === last) return;
    last = e;
    var down = e.type === "keydown";
    var pressed = down && !held[e.key];
    held[e.key] = down;
    if (!pressed) return;
    if (e.key === "KeyX") host("toggleFavorite");
    else if (e.key === "Escape") host("exitGame");
    else onPress(e.key);
  }
  window.addEventListener("keydown", onKey);
  window.addEventListener("keyup", onKey);
  window.addEventListener("gamepadnightinput", function (e) {
    stick.x = e.detail.leftX || e.detail.hatX;
    stick.y = e.detail.leftY || e.detail.hatY;
  });
}

function show(text) {
  document.getElementById("status").textContent = text;
}
