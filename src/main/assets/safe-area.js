// Applies the insets that the app pushes (window.__androidInsets) to the page through
// safe-area.css, and keeps the list of bundled stylesheets that login-ready-v2.js waits for.
(function () {
  if (window.__androidSafeArea) return;
  window.__androidSafeArea = true;
  window.__androidStyles = {};
  // Adds /__android_app__/NAME once and records whether it loads.
  window.__androidAddStyle = function (name) {
    if (window.__androidStyles[name]) return;
    window.__androidStyles[name] = 'loading';
    var link = document.createElement('link');
    link.rel = 'stylesheet';
    link.href = '/__android_app__/' + name;
    link.onload = function () { window.__androidStyles[name] = 'loaded'; };
    link.onerror = function () { window.__androidStyles[name] = 'error'; };
    (document.head || document.documentElement).appendChild(link);
  };
  function apply() {
    var insets = window.__androidInsets || {};
    var style = document.documentElement.style;
    ['left', 'top', 'right', 'bottom'].forEach(function (side) {
      style.setProperty('--android-inset-' + side, (insets[side] || 0) + 'px');
    });
  }
  window.__androidAddStyle('safe-area.css');
  window.addEventListener('androidkeyboardchange', apply);
  apply();
})();
