// Brings in login-fit-v2.css, then answers whether the page is ready: 'ready' once the document
// is loaded and every bundled stylesheet is in place, 'error' when one failed, 'wait' meanwhile.
(function () {
  window.__androidAddStyle('login-fit-v2.css');
  var styles = window.__androidStyles;
  var state = document.readyState === 'complete' ? 'ready' : 'wait';
  for (var name in styles) {
    if (styles[name] === 'error') return 'error';
    if (styles[name] !== 'loaded') state = 'wait';
  }
  return state;
})()
